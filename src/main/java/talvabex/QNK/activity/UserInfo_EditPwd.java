/*
 * Password change screen. userUpdate checks the three fields locally, then sends the old and new
 * password as JSON under the passwordChange action with the session id, on an AsyncTask obtained
 * from AsyncTaskPool. The task's onPostExecute runs on the UI thread, shows the outcome, clears
 * the wait dialog and returns the task to the pool. Success closes the screen.
 */
package talvabex.QNK.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.dravovia.qnk.R;

import java.util.HashMap;
import java.util.Map;

import talvabex.QNK.entity.ResponseError;
import talvabex.QNK.trans.RequestPacket;
import talvabex.QNK.trans.ResponseHandler;
import talvabex.QNK.trans.ResponsePacket;
import talvabex.QNK.trans.ServerException;
import talvabex.QNK.trans.TransServer;
import talvabex.QNK.util.Utility;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

//修改密码页
public class UserInfo_EditPwd extends BaseActivity implements View.OnClickListener {
    private Button btnBack, btnSubmit;
    private EditText txtPwd0, txtPwd1, txtPwd2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.userinfo_editpwd);
        BindView();
        getParameters();

    }

    @Override
    void BindView() {
        btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        btnSubmit = (Button) findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(this);
        txtPwd0 = (EditText) findViewById(R.id.txtPwd0);
        txtPwd1 = (EditText) findViewById(R.id.txtPwd1);
        txtPwd2 = (EditText) findViewById(R.id.txtPwd2);
    }

    /**
     * Empty: this screen reads nothing from its Intent.
     */
    private void getParameters() {
    }

    /**
     * Kept so a second submit is ignored while the first request is RUNNING.
     */
    AsyncTaskUserUpdate taskUserUpdate = null;

    void userUpdate() {

        //只能运行一个
        if (taskUserUpdate != null && taskUserUpdate.getStatus().equals(AsyncTask.Status.RUNNING)) {
            Utility.println("taskUserUpdate is busy");
            return;
        }
        // Checks stop at the first failure: old password present, new password present,
        // confirmation equal to it. The equality check also rejects an empty confirmation, since
        // the new password is already known to be non-empty; for example, new "abc" with
        // confirmation "" fails there.
        if (txtPwd0.getText().toString().length() <= 0) {
            Utility.showToast(this, "请输入原密码", Toast.LENGTH_LONG);
            return;
        }
        if (txtPwd1.getText().toString().length() <= 0) {
            Utility.showToast(this, "请输入新密码", Toast.LENGTH_LONG);
            return;
        }
        if (!txtPwd2.getText().toString().equals(txtPwd1.getText().toString())) {
            Utility.showToast(this, "输入的确认新密码与新密码不一致！", Toast.LENGTH_LONG);
            return;
        }

        //show wait dialog

        //setup request data
        Map<String, String> JasonMap = new HashMap<String, String>();
        // Only the old and new values are sent; the confirmation field never leaves the device.
        JasonMap.put("oldPwd", txtPwd0.getText().toString());
        JasonMap.put("newPwd", txtPwd1.getText().toString());
        String jsonData = JSONObject.toJSONString(JasonMap);

        //setup packet
        RequestPacket request = new RequestPacket();
        request.action = getString(R.string.action_member_passwordChange);
        request.body = jsonData;
        request.sessionId = Utility.getTicket(this).SessionId;

        //get a async handler
        taskUserUpdate = (AsyncTaskUserUpdate) AsyncTaskPool.addTask(new AsyncTaskUserUpdate());
        Utility.showWaitDialog(this, R.string.alert_wait, taskUserUpdate);
        if (taskUserUpdate == null) {
            Utility.cancelWaitDialog();
            return;
        }

        //call request to server
        taskUserUpdate.execute(request);
    }

    class AsyncTaskUserUpdate extends AsyncTask<RequestPacket, Void, ResponsePacket> {

        @Override
        protected ResponsePacket doInBackground(RequestPacket... params) {
            RequestPacket request = params[0];
            final ResponsePacket response = new ResponsePacket();

            //call to server
            TransServer server = new TransServer(Utility.getHttpServerHost(UserInfo_EditPwd.this));
            //call server with handler
            server.request(request, new ResponseHandler() {
                public void onError(Object task, RequestPacket request, Exception error) {
                    //error happen
                    response.Error = new ResponseError();

                    // Exact class match: only a plain ServerException maps to the server-error
                    // message, and every other exception maps to the network one.
                    if (error.getClass().equals(ServerException.class)) {
                        response.Error.Code = R.string.error_ServerErr;
                        response.Error.Message = getString(R.string.error_ServerErr);
                    } else {
                        response.Error.Code = R.string.error_NetWorkErr;
                        response.Error.Message = getString(R.string.error_NetWorkErr);
                    }
                }

                public void onReceive(Object sender,
                                      RequestPacket request,
                                      String responseHTML, String sessionId) {
                    //parse response error
                    response.Error = ResponseError.parseJson(responseHTML);
                    if (response.Error == null) {
                        //normal responseHTML
                        response.ResponseHTML = responseHTML;
                        response.SessionId = sessionId;
                    }
                }
            });
            return response;
        }

        @Override
        protected void onPostExecute(ResponsePacket response) {
            if (response.Error != null) {
                Utility.showToast(UserInfo_EditPwd.this, response.Error.Message, Toast.LENGTH_LONG);
            } else {
                try {
                    Object obj = new JSONParser().parse(response.ResponseHTML);
                    JSONObject Content = (JSONObject) obj;
                    // Success finishes this screen and returns to whichever one opened it; any
                    // other code goes to Utility.gotoError and shows msg.
                    if (Content.get("code").toString().equals(getString(R.string.Response_Code_Success))) {
                        Utility.showToast(UserInfo_EditPwd.this, "修改成功!", Toast.LENGTH_LONG);
                        finish();
                    } else {
                        Utility.gotoError(UserInfo_EditPwd.this, Content.get("code").toString());
                        Utility.showToast(UserInfo_EditPwd.this, Content.get("msg").toString(), Toast.LENGTH_LONG);
                    }

                } catch (ParseException e) {
                    Utility.showToast(UserInfo_EditPwd.this, R.string.error_ServerErr, Toast.LENGTH_LONG);
                    e.printStackTrace();
                }
            }
            //cancel request dialog
            Utility.cancelWaitDialog();
            // Runs after both the error and the parsed branches, including a ParseException, so
            // the pool slot is released.
            AsyncTaskPool.finishTask(this);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Utility.println("AsyncTaskRegisterCode Canceled");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Utility.println("onActivityResult:" + requestCode);
    }

    @Override
    public void onClick(View v) {
        // Only back and submit are handled; other view ids fall through doing nothing.
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
            case R.id.btnSubmit: {
                userUpdate();
            }
            break;
        }
    }
}
