/*
 * Screen for binding a new phone number to the signed-in account in two server round trips.
 * getCode validates the typed number and asks the server to send a verification code to it.
 * userUpdate then sends the number with the code the user typed to complete the binding. Each
 * request is a JSON map wrapped in a RequestPacket that carries the session id from
 * Utility.getTicket; it runs on an AsyncTask taken from AsyncTaskPool, and its onPostExecute
 * reports the result on the UI thread. The authCode extra from the launching Intent travels only
 * with the code request.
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

//更改手机号页
public class UserInfo_EditPhone extends BaseActivity implements View.OnClickListener {
    private Button btnBack, btnGetCode, btnSubmit, btnCancel;
    private EditText txtPhone, txtCode;
    /**
     * Filled from the launching Intent in getParameters and sent as the authCode field of the code
     * request; getStringExtra leaves it null when the extra is absent.
     */
    private String authCode = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.userinfo_editphone);
        // BindView must run before getParameters, which writes into txtPhone.
        BindView();
        getParameters();
    }

    @Override
    void BindView() {
        btnSubmit = (Button) findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(this);
        txtPhone = (EditText) findViewById(R.id.txtPhone);
        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);
        btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        btnGetCode = (Button) findViewById(R.id.btnGetCode);
        btnGetCode.setOnClickListener(this);
        txtCode = (EditText) findViewById(R.id.txtCode);
    }

    private void getParameters() {
        Intent from = getIntent();
        String telephone = from.getStringExtra("telephone");
        authCode = from.getStringExtra("authCode");
        // Prefills the number only when the extra holds text, so an absent or empty extra leaves
        // the field as the layout set it.
        if(telephone!=null&&telephone.length()>0)
            txtPhone.setText(telephone);
    }

    /**
     * Kept across calls so getCode can refuse a second request while one is running; a finished
     * task is simply replaced by a new one.
     */
    AsyncTaskCode taskCode = null;

    /**
     * Asks the server to send a code to the typed number, returning early with a toast on an empty
     * or malformed number. A successful reply only shows a toast; the binding itself happens in
     * userUpdate.
     */
    void getCode() {

        //只能运行一个
        if (taskCode != null && taskCode.getStatus().equals(AsyncTask.Status.RUNNING)) {
            Utility.println("taskCode is busy");
            return;
        }

        if (txtPhone.getText().toString().length() <= 0) {
            Utility.showToast(this, "请输入手机号码", Toast.LENGTH_LONG);
            return;
        } else {
            if (!Utility.isMobile(txtPhone.getText().toString())) {
                Utility.showToast(this, "手机号码格式不正确！", Toast.LENGTH_LONG);
                return;
            }
        }

        //setup request data
        Map<String, String> JasonMap = new HashMap<String, String>();
        JasonMap.put("target", txtPhone.getText().toString());
        // The same type value is sent in both the code and the bind request, so both calls
        // describe the same kind of target.
        JasonMap.put("type", "T");
        JasonMap.put("authCode", authCode);
        String jsonData = JSONObject.toJSONString(JasonMap);
        Utility.println(jsonData);

        //setup packet
        RequestPacket request = new RequestPacket();
        request.action = getString(R.string.action_member_bindCode);
        request.body = jsonData;
        request.sessionId = Utility.getTicket(this).SessionId;

        //get a async handler
        taskCode = (AsyncTaskCode) AsyncTaskPool.addTask(new AsyncTaskCode());
        if (taskCode == null) {
            Utility.cancelWaitDialog();
            return;
        }

        //call request to server
        taskCode.execute(request);

    }

    /**
     * Same single-request guard as taskCode, but for the bind request.
     */
    AsyncTaskUserUpdate taskUserUpdate = null;

    /**
     * Sends the number and the code typed into txtCode to bind them to the account. Only emptiness
     * of the number is checked here, not its format or the code; the server's reply decides the
     * rest.
     */
    void userUpdate() {

        //只能运行一个
        if (taskUserUpdate != null && taskUserUpdate.getStatus().equals(AsyncTask.Status.RUNNING)) {
            Utility.println("taskUserUpdate is busy");
            return;
        }
        //参数验证
        if (txtPhone.getText().toString().length() <= 0) {
            Utility.showToast(this, "请输入手机", Toast.LENGTH_LONG);
            return;
        }
        //show wait dialog

        //setup request data
        Map<String, String> JasonMap = new HashMap<String, String>();
        JasonMap.put("target", txtPhone.getText().toString());
        JasonMap.put("type", "T");
        JasonMap.put("verifyCode", txtCode.getText().toString());
        String jsonData = JSONObject.toJSONString(JasonMap);
        Utility.println(jsonData);

        //setup packet
        RequestPacket request = new RequestPacket();
        request.action = getString(R.string.action_member_bind);
        request.body = jsonData;
        request.sessionId = Utility.getTicket(this).SessionId;

        //get a async handler
        taskUserUpdate = (AsyncTaskUserUpdate) AsyncTaskPool.addTask(new AsyncTaskUserUpdate());
        // The wait dialog is dismissed in the task's onPostExecute once the reply is handled.
        Utility.showWaitDialog(this, R.string.alert_wait, taskUserUpdate);
        if (taskUserUpdate == null) {
            Utility.cancelWaitDialog();
            return;
        }

        //call request to server
        taskUserUpdate.execute(request);
    }

    /**
     * Carries the code request: doInBackground turns the server callbacks into a ResponsePacket,
     * and onPostExecute reports it by toast only, leaving the screen open.
     */
    class AsyncTaskCode extends AsyncTask<RequestPacket, Void, ResponsePacket> {

        @Override
        protected ResponsePacket doInBackground(RequestPacket... params) {
            // Only the first packet is read; getCode passes exactly one.
            RequestPacket request = params[0];
            final ResponsePacket response = new ResponsePacket();

            //call to server
            TransServer server = new TransServer(Utility.getHttpServerHost(UserInfo_EditPhone.this));
            //call server with handler
            server.request(request, new ResponseHandler() {
                public void onError(Object task, RequestPacket request, Exception error) {
                    //error happen
                    response.Error = new ResponseError();

                    // Matching the exact class means a subclass of ServerException is reported as
                    // a network error. Code holds a string resource id, and Message is that
                    // resource's text.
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
            // A background error is shown as is. Otherwise the body is read as a JSON object whose
            // code string is compared with the success code resource, and msg is shown for any
            // other code.
            if (response.Error != null) {
                Utility.showToast(UserInfo_EditPhone.this, response.Error.Message, Toast.LENGTH_LONG);
            } else {
                try {
                    Object obj = new JSONParser().parse(response.ResponseHTML);
                    JSONObject Content = (JSONObject) obj;
                    if (Content.get("code").toString().equals(getString(R.string.Response_Code_Success))) {
                        Utility.showToast(UserInfo_EditPhone.this, "验证码发送成功!", Toast.LENGTH_LONG);
                    } else {
                        Utility.showToast(UserInfo_EditPhone.this, Content.get("msg").toString(), Toast.LENGTH_LONG);
                    }

                } catch (ParseException e) {
                    // A body that is not valid JSON is reported as a server error.
                    Utility.showToast(UserInfo_EditPhone.this, R.string.error_ServerErr, Toast.LENGTH_LONG);
                    e.printStackTrace();
                }
            }
            //cancel request dialog
            Utility.cancelWaitDialog();
            // Returns the task to the pool after both the error and the parsed branches, including
            // a ParseException.
            AsyncTaskPool.finishTask(this);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Utility.println("AsyncTaskCode Canceled");
        }
    }

    /**
     * Carries the bind request. Its background flow matches AsyncTaskCode, and it differs only in
     * what a reply leads to.
     */
    class AsyncTaskUserUpdate extends AsyncTask<RequestPacket, Void, ResponsePacket> {

        @Override
        protected ResponsePacket doInBackground(RequestPacket... params) {
            RequestPacket request = params[0];
            final ResponsePacket response = new ResponsePacket();

            //call to server
            TransServer server = new TransServer(Utility.getHttpServerHost(UserInfo_EditPhone.this));
            //call server with handler
            server.request(request, new ResponseHandler() {
                public void onError(Object task, RequestPacket request, Exception error) {
                    //error happen
                    response.Error = new ResponseError();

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
                Utility.showToast(UserInfo_EditPhone.this, response.Error.Message, Toast.LENGTH_LONG);
            } else {
                try {
                    Object obj = new JSONParser().parse(response.ResponseHTML);
                    JSONObject Content = (JSONObject) obj;
                    // On success the user is sent to UserCenter and this screen is finished, so
                    // Back does not return to it.
                    if (Content.get("code").toString().equals(getString(R.string.Response_Code_Success))) {
                        Utility.showToast(UserInfo_EditPhone.this, "绑定成功!", Toast.LENGTH_LONG);
                        startActivity(new Intent(UserInfo_EditPhone.this, UserCenter.class));
                        finish();
                    } else {
                        // On any other code, Utility.gotoError gets the code before msg is shown.
                        Utility.gotoError(UserInfo_EditPhone.this, Content.get("code").toString());
                        Utility.showToast(UserInfo_EditPhone.this, Content.get("msg").toString(), Toast.LENGTH_LONG);
                    }

                } catch (ParseException e) {
                    Utility.showToast(UserInfo_EditPhone.this, R.string.error_ServerErr, Toast.LENGTH_LONG);
                    e.printStackTrace();
                }
            }
            //cancel request dialog
            Utility.cancelWaitDialog();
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
        // btnCancel only clears the number field; it neither leaves the screen nor stops a running
        // task.
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
            case R.id.btnSubmit: {
                userUpdate();
            }
            break;
            case R.id.btnCancel:
                txtPhone.setText("");
                break;
            case R.id.btnGetCode:
                getCode();
                break;
        }
    }
}
