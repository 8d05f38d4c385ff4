/*
 * Lets the signed-in user bind an email address in two server round trips. The first asks the
 * server to send a verification code to the typed address. The second submits the address together
 * with the code the user typed back. onClick routes each button to finish, clearing the field,
 * getCode or userUpdate. Each request is a JSON body in a RequestPacket carrying the session id,
 * registered with AsyncTaskPool and run by its own AsyncTask subclass. That task's background step
 * fills a ResponsePacket, and its UI-thread step reports the outcome and releases the pool entry.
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
 * 个人信息修改
 *
 */
public class UserInfo_EditEmail extends BaseActivity implements OnClickListener {
    private Button btnSubmit;
    private EditText txtEmail;
    private EditText txtCode;
    private Button btnCancel;
    private Button btnBack;
    private Button btnGetCode;
    /**
     * Taken from the launching intent and sent back as the authCode field of the code request; it
     * starts empty, but getParameters overwrites it with the extra, which is null when the extra
     * is absent.
     */
    private String authCode = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.userinfo_editemail);
        // Must come after BindView, because getParameters writes into txtEmail, which BindView
        // looks up.
        BindView();
        getParameters();
    }

    @Override
    void BindView() {
        btnSubmit = (Button) findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(this);
        txtEmail = (EditText) findViewById(R.id.txtEmail);
        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);
        btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        btnGetCode = (Button) findViewById(R.id.btnGetCode);
        btnGetCode.setOnClickListener(this);
        txtCode = (EditText) findViewById(R.id.txtCode);
    }

    /**
     * 1.获得静态参数
     */
    private void getParameters() {
        // Extras are read once at creation; the email extra pre-fills the field only when it is
        // non-empty, so an absent or empty extra leaves the layout's text in place.
        Intent from = this.getIntent();
        String email = from.getStringExtra("email");
        authCode = from.getStringExtra("authCode");
        //1.1 邮箱
        if (email != null && email.length() > 0) {
            txtEmail.setText(email);
        }

    }

    /**
     * Most recent code-request task, kept so getCode can refuse a new request while this one is
     * still running.
     */
    AsyncTaskCode taskCode = null;

    /**
     * 获取验证码
     */
    void getCode() {
        // Only a RUNNING task blocks; a pending or finished one lets a new task replace this
        // reference.
        if (taskCode != null && taskCode.getStatus().equals(AsyncTask.Status.RUNNING)) {
            Utility.println("taskCode is busy");
            return;
        } else {
            // Emptiness is checked before format, so an empty field gets its own prompt; either
            // failure shows a toast and sends nothing.
            if (txtEmail.getText().toString().length() <= 0) {
                Utility.showToast(this, "请输入邮箱", Toast.LENGTH_LONG);
                return;
            } else if (!Utility.isEmail(txtEmail.getText().toString())) {
                Utility.showToast(this, "邮箱格式不正确！", Toast.LENGTH_LONG);
                return;
            }
            Map<String, String> json_params = new HashMap<String, String>();
            json_params.put("target", txtEmail.getText().toString());
            // The same target and type pair is sent again by userUpdate, so the code is requested
            // and later verified for the same target.
            json_params.put("type", "E");
            json_params.put("authCode", authCode);
            String json = JSONObject.toJSONString(json_params);
            Utility.println(json);
            RequestPacket request = new RequestPacket();
            request.action = this.getString(R.string.action_member_bindcode);
            request.body = json;
            // Attaches the current session id from the stored ticket to the request.
            request.sessionId = Utility.getTicket(this).SessionId;
            // When the pool returns null, the wait dialog is dismissed and the request is dropped
            // without a message.
            taskCode = (AsyncTaskCode) AsyncTaskPool.addTask(new AsyncTaskCode());
            if (taskCode == null) {
                Utility.cancelWaitDialog();
            } else {
                taskCode.execute(new RequestPacket[]{request});
            }
        }
    }

    /**
     * Most recent bind task, guarded the same way as taskCode so repeated Submit taps send one
     * request at a time.
     */
    AsyncTaskUserUpdate taskUserUpdate = null;

    /**
     * 个人信息修改
     */
    void userUpdate() {
        if (taskUserUpdate != null && taskUserUpdate.getStatus().equals(AsyncTask.Status.RUNNING)) {
            Utility.println("taskUserUpdate is busy");
            return;
        } else {
            // Only emptiness is checked here, with no format check; the verification code is sent
            // as typed, even if empty.
            if (txtEmail.getText().toString().length() <= 0) {
                Utility.showToast(this, "请输入邮箱", Toast.LENGTH_LONG);
                return;
            }
            Map<String, String> json_params = new HashMap<String, String>();
            json_params.put("target", txtEmail.getText().toString());
            json_params.put("type", "E");
            json_params.put("verifyCode", txtCode.getText().toString());

            String json = JSONObject.toJSONString(json_params);
            Utility.println(json);
            RequestPacket request = new RequestPacket();
            request.action = this.getString(R.string.action_member_bind);
            request.body = json;
            request.sessionId = Utility.getTicket(this).SessionId;
            taskUserUpdate = (AsyncTaskUserUpdate) AsyncTaskPool.addTask(new AsyncTaskUserUpdate());
            // The task is handed to the wait dialog; on the send path the dialog is closed in
            // onPostExecute, and on the null path right below.
            Utility.showWaitDialog(this, R.string.alert_wait, taskUserUpdate);
            if (taskUserUpdate == null) {
                Utility.cancelWaitDialog();
            } else {
                taskUserUpdate.execute(new RequestPacket[]{request});
            }
        }
    }

    /**
     * Only logs the request code; no result is read from data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Utility.println("onActivityResult:" + requestCode);

    }

    @Override
    public void onClick(View v) {
        // Cancel clears only the email field; the code field and any running task are left as they
        // are.
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
            case R.id.btnSubmit:
                userUpdate();
                break;
            case R.id.btnCancel:
                txtEmail.setText("");
                break;
            case R.id.btnGetCode:
                getCode();
                break;
        }
    }


    /**
     * Sends the code request: doInBackground runs the exchange off the UI thread and returns a
     * ResponsePacket, which onPostExecute reads on the UI thread.
     */
    class AsyncTaskCode extends AsyncTask<RequestPacket, Void, ResponsePacket> {
        @Override
        protected ResponsePacket doInBackground(RequestPacket... args) {
            RequestPacket request = args[0];
            final ResponsePacket response = new ResponsePacket();
            // A new TransServer is built for each call, pointed at the host that Utility returns
            // for this activity.
            TransServer server = new TransServer(Utility.getHttpServerHost(UserInfo_EditEmail.this));
            // The handler writes into the final response object, which is returned as soon as
            // server.request returns; onError sets Error, and onReceive sets Error from the body
            // or, when that is null, keeps the body and session id.
            server.request(request, new ResponseHandler() {

                @Override
                public void onError(Object source, RequestPacket request, Exception ex) {
                    response.Error = new ResponseError();
                    // This is an exact class comparison, so only ServerException itself maps to
                    // the server-error message, and any other exception, subclasses included, is
                    // reported as a network error; Code holds the string resource id of that
                    // message.
                    if (ex.getClass().equals(ServerException.class)) {
                        response.Error.Code = R.string.error_ServerErr;
                        response.Error.Message = getString(R.string.error_ServerErr);
                    } else {
                        response.Error.Code = R.string.error_NetWorkErr;
                        response.Error.Message = getString(R.string.error_NetWorkErr);
                    }
                }

                @Override
                public void onReceive(Object source, RequestPacket request, String responseHTML, String sessionId) {
                    // A null from parseJson is taken as no error in the body, and only then is the
                    // raw text kept for onPostExecute.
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
            // Transport and body-level errors are shown as a toast of the stored message; the JSON
            // is parsed only when Error is null.
            if (response.Error != null) {
                Utility.showToast(UserInfo_EditEmail.this, response.Error.Message, Toast.LENGTH_LONG);
            } else {
                try {
                    Object obj = new JSONParser().parse(response.ResponseHTML);
                    JSONObject json = (JSONObject) obj;
                    //3.1 返回成功
                    if (json.get("code").toString().equals(getString(R.string.Response_Code_Success))) {
                        Utility.showToast(UserInfo_EditEmail.this, "验证码发送成功!", Toast.LENGTH_LONG);
                        // 3.2 返回其他
                    } else {
                        // On a non-success code, the server's msg field is shown unchanged.
                        Utility.showToast(UserInfo_EditEmail.this, json.get("msg").toString(), Toast.LENGTH_LONG);
                    }
                } catch (ParseException e) {
                    Utility.showToast(UserInfo_EditEmail.this, R.string.error_ServerErr, Toast.LENGTH_LONG);
                    // A parse failure is shown as a server error. Control still reaches the
                    // cleanup below.
                    e.printStackTrace();
                }
            }
            // Reached after success, error and parse failure alike, so the dialog is closed and
            // the pool entry released once per completed task.
            Utility.cancelWaitDialog();
            AsyncTaskPool.finishTask(this);
        }

        /**
         * Cancellation only logs; Android skips onPostExecute for a cancelled task, so the cleanup
         * there does not run.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            Utility.println("AsyncTaskCode Canceled");
        }
    }

    /**
     * Runs the same background exchange as AsyncTaskCode; only the handling of the parsed reply
     * differs.
     */
    class AsyncTaskUserUpdate extends AsyncTask<RequestPacket, Void, ResponsePacket> {
        @Override
        protected ResponsePacket doInBackground(RequestPacket... args) {
            RequestPacket request = args[0];
            final ResponsePacket response = new ResponsePacket();
            TransServer server = new TransServer(Utility.getHttpServerHost(UserInfo_EditEmail.this));
            server.request(request, new ResponseHandler() {

                @Override
                public void onError(Object source, RequestPacket request, Exception ex) {
                    response.Error = new ResponseError();
                    if (ex.getClass().equals(ServerException.class)) {
                        response.Error.Code = R.string.error_ServerErr;
                        response.Error.Message = getString(R.string.error_ServerErr);
                    } else {
                        response.Error.Code = R.string.error_NetWorkErr;
                        response.Error.Message = getString(R.string.error_NetWorkErr);
                    }
                }

                @Override
                public void onReceive(Object source, RequestPacket request, String responseHTML, String sessionId) {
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
            if (response.Error != null) {
                Utility.showToast(UserInfo_EditEmail.this, response.Error.Message, Toast.LENGTH_LONG);
            } else {
                try {
                    Object obj = new JSONParser().parse(response.ResponseHTML);
                    JSONObject json = (JSONObject) obj;
                    //3.1 返回成功
                    if (json.get("code").toString().equals(getString(R.string.Response_Code_Success))) {
                        // 绑定成功页面跳转
                        Utility.showToast(UserInfo_EditEmail.this, "绑定成功!", Toast.LENGTH_LONG);
                        // On success, the user centre is opened and this screen finished, so Back
                        // does not lead to the form again.
                        startActivity(new Intent(UserInfo_EditEmail.this, UserCenter.class));
                        finish();
                        // 3.2 返回其他
                    } else {
                        // A non-success code is passed to gotoError first; the msg toast is then
                        // shown whatever gotoError did.
                        Utility.gotoError(UserInfo_EditEmail.this, json.get("code").toString());
                        Utility.showToast(UserInfo_EditEmail.this, json.get("msg").toString(), Toast.LENGTH_LONG);
                    }
                } catch (ParseException e) {
                    Utility.showToast(UserInfo_EditEmail.this, R.string.error_ServerErr, Toast.LENGTH_LONG);
                    e.printStackTrace();
                }
            }
            Utility.cancelWaitDialog();
            AsyncTaskPool.finishTask(this);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Utility.println("AsyncTaskRegisterCode Canceled");
        }
    }

}
