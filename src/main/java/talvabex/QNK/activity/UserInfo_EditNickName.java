/*
 * Lets the user change their nickname. The field is pre-filled from the name extra, and Submit
 * sends the typed text as the nickname field of the member update action. AsyncTaskUserUpdate,
 * registered with AsyncTaskPool, performs the exchange off the UI thread through a ResponseHandler
 * that fills a ResponsePacket. On the UI thread it toasts the result, finishes the activity on a
 * success code, and always closes the wait dialog and releases the pool entry. taskUserUpdate
 * keeps a second submit from starting while the first is running.
 */
package talvabex.QNK.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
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

/**
 * 用户昵称修改
 */
public class UserInfo_EditNickName extends BaseActivity implements OnClickListener {
    private Button btnBack, btnCancel, btnSubmit;
    private EditText txtName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.userinfo_editnickname);
        BindView();
        // Must run after BindView, since it fills txtName.
        getParameters();
    }

    @Override
    void BindView() {
        btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        btnSubmit = (Button) findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(this);
        txtName = (EditText) findViewById(R.id.txtName);
        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);
    }

    /**
     * 1.获得静态参数
     */
    private void getParameters() {
        Intent from = this.getIntent();
        // The nickname comes from the name extra and is applied only when non-empty.
        String email = from.getStringExtra("name");
        //1.1 昵称
        if (email != null && email.length() > 0) {
            txtName.setText(email);
        }

    }

    /**
     * Latest update task, checked by userUpdate to avoid overlapping requests.
     */
    AsyncTaskUserUpdate taskUserUpdate = null;

    void userUpdate() {
        // Only a RUNNING task blocks a new submit; pending or finished tasks are replaced.
        if (taskUserUpdate != null
                && taskUserUpdate.getStatus().equals(AsyncTask.Status.RUNNING)) {
            Utility.println("taskUserUpdate is busy");
            return;
        } else {
            // Empty input is refused with a toast; any non-empty text, including spaces, is sent
            // as typed.
            if (txtName.getText().toString().length() <= 0) {
                Utility.showToast(this, "请输入姓名", Toast.LENGTH_LONG);
                return;
            }

            Map<String, String> json_params = new HashMap<String, String>();
            // The single nickname key is the whole request body for the update action.
            json_params.put("nickname", txtName.getText().toString());

            String json = JSONObject.toJSONString(json_params);
            Utility.println(json);
            RequestPacket request = new RequestPacket();
            request.action = this.getString(R.string.action_member_userUpdate);
            request.body = json;
            request.sessionId = Utility.getTicket(this).SessionId;
            // A null from the pool means nothing is executed, and the wait dialog is closed at
            // once.
            taskUserUpdate = (AsyncTaskUserUpdate) AsyncTaskPool
                    .addTask(new AsyncTaskUserUpdate());
            Utility.showWaitDialog(this, R.string.alert_wait, taskUserUpdate);
            if (taskUserUpdate == null) {
                Utility.cancelWaitDialog();
            } else {
                taskUserUpdate
                        .execute(new RequestPacket[]{request});
            }
        }
    }

    /**
     * Only logs the request code; the result is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Utility.println("onActivityResult:" + requestCode);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
            case R.id.btnSubmit:
                userUpdate();
                break;
            case R.id.btnCancel:
                // Cancel clears the field without sending anything.
                txtName.setText("");
        }
    }

    /**
     * Runs the nickname update: doInBackground performs the exchange on a worker thread and
     * onPostExecute handles the reply on the UI thread.
     */
    class AsyncTaskUserUpdate extends
            AsyncTask<RequestPacket, Void, ResponsePacket> {
        @Override
        protected ResponsePacket doInBackground(RequestPacket... args) {
            RequestPacket request = args[0];
            final ResponsePacket response = new ResponsePacket();
            TransServer server = new TransServer(
                    Utility.getHttpServerHost(UserInfo_EditNickName.this));
            server.request(request, new ResponseHandler() {

                @Override
                public void onError(Object source, RequestPacket request,
                                    Exception ex) {
                    response.Error = new ResponseError();
                    // Only the exact ServerException class selects the server-error text; every
                    // other exception is reported as a network error.
                    if (ex.getClass().equals(ServerException.class)) {
                        response.Error.Code = R.string.error_ServerErr;
                        response.Error.Message = getString(R.string.error_ServerErr);
                    } else {
                        response.Error.Code = R.string.error_NetWorkErr;
                        response.Error.Message = getString(R.string.error_NetWorkErr);
                    }
                }

                @Override
                public void onReceive(Object source, RequestPacket request,
                                      String responseHTML, String sessionId) {
                    // The body is kept only when parseJson finds no error in it.
                    response.Error = ResponseError.parseJson(responseHTML);
                    if (response.Error == null) {
                        response.ResponseHTML = responseHTML;
                        response.SessionId = sessionId;
                    }
                }
            });
            return response;
        }

        @Override
        protected void onPostExecute(ResponsePacket response) {
            // A recorded error is toasted directly; otherwise the body is parsed and its code
            // compared as text with the success string.
            if (response.Error != null) {
                Utility.showToast(UserInfo_EditNickName.this,
                        response.Error.Message, Toast.LENGTH_LONG);
            } else {
                try {
                    Object obj = new JSONParser().parse(response.ResponseHTML);
                    JSONObject json = (JSONObject) obj;
                    // 3.1 返回更改信息域
                    if (json.get("code").toString()
                            .equals(getString(R.string.Response_Code_Success))) {
                        // 信息更改成功
                        Utility.showToast(UserInfo_EditNickName.this, "修改成功!",
                                Toast.LENGTH_LONG);
                        // 返回上页面
                        finish();
                    } else { // 3.1.2
                        // 返回其他
                        Utility.gotoError(UserInfo_EditNickName.this, json.get("code").toString());
                        // After gotoError handles a non-success code, the server's msg is still
                        // toasted.
                        Utility.showToast(UserInfo_EditNickName.this,
                                json.get("msg").toString(), Toast.LENGTH_LONG);
                    }

                } catch (ParseException e) {
                    Utility.showToast(UserInfo_EditNickName.this, R.string.error_ServerErr, Toast.LENGTH_LONG);
                    // Shown as a server error. The cleanup below still runs.
                    e.printStackTrace();
                }
            }
            // Runs after success, error or parse failure, so the dialog is closed and the pool
            // entry released even when finish() was called above.
            Utility.cancelWaitDialog();
            AsyncTaskPool.finishTask(this);
        }

        /**
         * On cancellation onPostExecute is skipped, so only this log line runs.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            Utility.println("AsyncTaskRegisterCode Canceled");
        }
    }
}
