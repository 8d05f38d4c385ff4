/*
 * Registers a new account by phone or by email, chosen by two tabs that set TabType and swap which
 * input group is visible. Either get-code button sends the current tab's target to the
 * register-code action. The register button checks the username, matching passwords and the
 * target's format, then posts username, password, target, verifyCode and type. Each request runs
 * in its own AsyncTask that posts through TransServer in doInBackground and parses the JSON reply
 * in onPostExecute, then frees the wait dialog and the AsyncTaskPool slot. A successful
 * registration opens Login and closes this screen.
 */
package talvabex.QNK.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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

//注册
public class UserReg extends BaseActivity implements OnClickListener {
	private Button btnBack,btnReg,btnTab1,btnTab2,btnGetCode,btnGetCode1;
	private LinearLayout linearMobile,linearEmail;
	private EditText txtUserName,txtPwd0,txtPwd1,txtMobile,txtCode,txtEmail,txtCode1;
	/**
	 * Starts as T, so the phone group is the default; only the tab buttons change it, and both
	 * requests read it to choose between the phone and email fields.
	 */
	private String TabType = "T";  //T phone, E email
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userreg);
		BindView();
	}
	
	void BindView(){
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		btnTab1 = (Button) findViewById(R.id.btnTab1);
		btnTab1.setOnClickListener(this);
		btnTab2 = (Button) findViewById(R.id.btnTab2);
		btnTab2.setOnClickListener(this);
		linearMobile = (LinearLayout) findViewById(R.id.linearMobile);
		linearEmail = (LinearLayout) findViewById(R.id.linearEmail);
		btnReg = (Button) findViewById(R.id.btnReg);
		btnReg.setOnClickListener(this);
		//phone
		txtUserName = (EditText) findViewById(R.id.txtUserName);
		txtPwd0 = (EditText) findViewById(R.id.txtPwd0);
		txtPwd1 = (EditText) findViewById(R.id.txtPwd1);
		txtMobile = (EditText) findViewById(R.id.txtMobile);
		txtCode = (EditText) findViewById(R.id.txtCode);
		btnGetCode = (Button) findViewById(R.id.btnGetCode);
		btnGetCode.setOnClickListener(this);
		//email
		txtEmail = (EditText) findViewById(R.id.txtEmail);
		txtCode1 = (EditText) findViewById(R.id.txtCode1);
		btnGetCode1 = (Button) findViewById(R.id.btnGetCode1);
		btnGetCode1.setOnClickListener(this);
	}
	
	/**
	 * Kept so that a repeated tap while a code request is running is only logged.
	 */
	AsyncTaskRegisterCode taskRegisterCode = null;
	
	void registerCode(){
		if(taskRegisterCode != null && taskRegisterCode.getStatus().equals(Status.RUNNING)){
			Utility.println("taskRegisterCode is busy");
		}
		else{
			Map<String, String> jsonMap = new HashMap<String, String>();
			// The current tab, not the pressed button, picks the target field; with TabType E the
			// email text is sent with type E. No format check runs here, so an empty target is
			// still sent.
			if(TabType.equals("T")){
				jsonMap.put("target",txtMobile.getText().toString());
			}else{
				jsonMap.put("target",txtEmail.getText().toString());
			}
			jsonMap.put("type",TabType);
			String jsonData = JSONObject.toJSONString(jsonMap);
			Utility.println(jsonData);
			
			RequestPacket request = new RequestPacket();
			request.action = getString(R.string.action_registercode);
			// No sessionId is set on this request, nor on the register request below.
			request.body = jsonData;
			
			// No wait dialog is opened for a code request; a null from AsyncTaskPool means the
			// task was refused and nothing is sent.
			taskRegisterCode = (AsyncTaskRegisterCode) AsyncTaskPool.addTask(new AsyncTaskRegisterCode());
			if (taskRegisterCode == null) {
				Utility.cancelWaitDialog();
				return;
			}
			taskRegisterCode.execute(new RequestPacket[] { request });
		}	
	}
	
	/**
	 * Guards register the same way taskRegisterCode guards registerCode.
	 */
	AsyncTaskRegister taskRegister = null;
	
	void register(){
		if(taskRegister != null && taskRegister.getStatus().equals(Status.RUNNING)){
			Utility.println("taskRegister is busy");
		}
		else{
			//verify data
			if (txtUserName.getText().length() <= 0){
				Utility.showToast(this, "请输入用户名", Toast.LENGTH_LONG);
				return;
			}
			// Checks stop at the first failure and show one toast. The password confirmation
			// compares the full strings with equals, so a difference in case or a trailing space
			// fails.
			if (txtPwd0.getText().length() <= 0){
				Utility.showToast(this, "请输入登录密", Toast.LENGTH_LONG);
				return;
			}
			if(!txtPwd0.getText().toString().equals(txtPwd1.getText().toString())){
				Utility.showToast(this, "两次密码输入不一致，请重新输入!", Toast.LENGTH_LONG);
				return;
			}
			Map<String, String> jsonMap = new HashMap<String, String>();
			// Each tab validates and sends its own pair of fields: phone uses txtMobile with
			// txtCode, and email uses txtEmail with txtCode1. For example, with TabType E the
			// target is the email text and verifyCode is whatever is in txtCode1.
			if(TabType.equals("T")){
				if (txtMobile.getText().toString().length() <= 0){
					Utility.showToast(this, "请输入手机号码", Toast.LENGTH_LONG);
					return;
				}	
				if(!Utility.isMobile(txtMobile.getText().toString())){
					Utility.showToast(this, "手机号码格式不正确！", Toast.LENGTH_LONG);
					return;
				}
				jsonMap.put("target",txtMobile.getText().toString());
				jsonMap.put("verifyCode",txtCode.getText().toString());
			}else{
				if (txtEmail.getText().length() <= 0){
					Utility.showToast(this, "请输入邮箱", Toast.LENGTH_LONG);
					return;
				}	
				if(!Utility.isEmail(txtEmail.getText().toString())){
					Utility.showToast(this, "邮箱格式不正确！", Toast.LENGTH_LONG);
					return;
				}
				jsonMap.put("target",txtEmail.getText().toString());
				jsonMap.put("verifyCode",txtCode1.getText().toString());
			}
			// type, username and password are added for both tabs, so the body always holds five
			// keys.
			jsonMap.put("type",TabType);
			jsonMap.put("username",txtUserName.getText().toString());
			jsonMap.put("password",txtPwd0.getText().toString());
		
			
			String jsonData = JSONObject.toJSONString(jsonMap);
			
			RequestPacket request = new RequestPacket();
			request.action = getString(R.string.action_register);
			request.body = jsonData;
			
			taskRegister = (AsyncTaskRegister) AsyncTaskPool.addTask(new AsyncTaskRegister());
			// The dialog is shown before the null check, so a refused task closes it again right
			// away.
			Utility.showWaitDialog(this, R.string.alert_wait, taskRegister);
			if (taskRegister == null) {
				Utility.cancelWaitDialog();
				return;
			}
			taskRegister.execute(new RequestPacket[] { request });
		}	
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Utility.println("onActivityResult:" + requestCode);	
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.btnBack:
				finish();
				break;
			// Switching tabs swaps the visible group, the tab backgrounds and the text colours,
			// and sets TabType; the hidden group's field contents are kept.
			case R.id.btnTab1:
				linearMobile.setVisibility(View.VISIBLE);
				linearEmail.setVisibility(View.GONE);
				btnTab1.setBackgroundResource(R.drawable.bg_tab_0);
				btnTab2.setBackgroundResource(R.drawable.bg_tab_1);
				btnTab1.setTextColor(getResources().getColor(R.color.font_white2));
				btnTab2.setTextColor(getResources().getColor(R.color.font_black));
				TabType = "T";
				break;
			case R.id.btnTab2:
				linearMobile.setVisibility(View.GONE);
				linearEmail.setVisibility(View.VISIBLE);
				btnTab1.setBackgroundResource(R.drawable.bg_tab_1_1);
				btnTab2.setBackgroundResource(R.drawable.bg_tab_0_1);
				btnTab1.setTextColor(getResources().getColor(R.color.font_black));
				btnTab2.setTextColor(getResources().getColor(R.color.font_white2));
				TabType = "E";
				break;				
			// Both get-code buttons share registerCode, which reads TabType to know which field to
			// send.
			case R.id.btnGetCode:
				registerCode();
				break;				
			case R.id.btnGetCode1:
				registerCode();
				break;		
			case R.id.btnReg:
				register();
				break;	
		}
	}

	class AsyncTaskRegister extends AsyncTask<RequestPacket, Void, ResponsePacket> {
		@Override
		protected ResponsePacket doInBackground(RequestPacket... args) {
			RequestPacket request = args[0];
			final ResponsePacket response = new ResponsePacket();

			TransServer server = new TransServer(Utility.getHttpServerHost(UserReg.this));
			// The handler fills the final response before request returns it. Error stays null
			// only when onReceive found no error in the body, and then ResponseHTML holds the raw
			// reply.
			server.request(request, new ResponseHandler() {
				@Override
				public void onError(Object source, RequestPacket request,Exception error) {
					response.Error = new ResponseError();
					// This is an exact class match: only ServerException itself maps to the server
					// error message, and any other exception, including a subclass, maps to the
					// network error message.
					if (error.getClass().equals(ServerException.class)) {
						response.Error.Code = R.string.error_ServerErr;
						response.Error.Message = getString(R.string.error_ServerErr);
		
					} else {
						response.Error.Code = R.string.error_NetWorkErr;
						response.Error.Message = getString(R.string.error_NetWorkErr);
					}
				}

				@Override
				public void onReceive(Object source, RequestPacket request,String responseHtml ,String sessionId) {					
					response.Error = ResponseError.parseJson(responseHtml);
					if (response.Error == null) {
						response.ResponseHTML = responseHtml;
						response.SessionId=sessionId;
					}
				}
			});
			return response;
		}

		@Override
		protected void onPostExecute(ResponsePacket response) {	
			if (response.Error != null) {
				Utility.showToast(UserReg.this, response.Error.Message,Toast.LENGTH_LONG);
			} else {					
				JSONParser parser=new JSONParser();
				 
				Object obj;
				try {
					obj = parser.parse(response.ResponseHTML);
					JSONObject result=(JSONObject) obj;
					// Success means the code equals the Response_Code_Success resource as text. It
					// shows a toast, opens Login and finishes this screen, so Back does not return
					// to the form.
					if(result.get("code").toString().equals(getString(R.string.Response_Code_Success))){
						Utility.showToast(UserReg.this, "用户注册成功!",Toast.LENGTH_LONG);
						startActivity(new Intent(UserReg.this,Login.class));
						finish();
					}else{
						// Any other code shows the server's msg and leaves the form filled for
						// correction.
						Utility.showToast(UserReg.this, result.get("msg").toString(),Toast.LENGTH_LONG);
					}
					
				} catch (ParseException e) {
					Utility.showToast(UserReg.this, R.string.error_ServerErr, Toast.LENGTH_LONG);
					// Unparsable bodies are shown as a server error. The dialog and the pool slot are still
					// released below.
					e.printStackTrace();
				}
			}	
		    // Runs after both the error toast and the parse branch, closing the dialog and
		    // returning the task to AsyncTaskPool.
		    Utility.cancelWaitDialog();
		    AsyncTaskPool.finishTask(this);
		}
			 
		@Override
		protected void onCancelled() {
				// Cancellation only logs; AsyncTask skips onPostExecute after a cancel.
				super.onCancelled();
				Utility.println("AsyncTaskRegister Canceled");
		}
	}
	
	/**
	 * Posts the register-code request the same way as AsyncTaskRegister; unlike it, a success only
	 * shows a toast and leaves the form open.
	 */
	class AsyncTaskRegisterCode extends AsyncTask<RequestPacket, Void, ResponsePacket> {
		@Override
		protected ResponsePacket doInBackground(RequestPacket... args) {
			RequestPacket request = args[0];
			final ResponsePacket response = new ResponsePacket();

			TransServer server = new TransServer(Utility.getHttpServerHost(UserReg.this));
			server.request(request, new ResponseHandler() {
				@Override
				public void onError(Object source, RequestPacket request,Exception error) {
					response.Error = new ResponseError();
					if (error.getClass().equals(ServerException.class)) {
						response.Error.Code = R.string.error_ServerErr;
						response.Error.Message = getString(R.string.error_ServerErr);
		
					} else {
						response.Error.Code = R.string.error_NetWorkErr;
						response.Error.Message = getString(R.string.error_NetWorkErr);
					}
				}

				@Override
				public void onReceive(Object source, RequestPacket request,String responseHtml ,String sessionId) {					
					// A null from parseJson marks the reply as usable and keeps the raw body for
					// onPostExecute.
					response.Error = ResponseError.parseJson(responseHtml);
					if (response.Error == null) {
						response.ResponseHTML = responseHtml;
						response.SessionId=sessionId;
					}
				}
			});
			return response;
		}

		@Override
		protected void onPostExecute(ResponsePacket response) {	
			if (response.Error != null) {
				Utility.showToast(UserReg.this, response.Error.Message,Toast.LENGTH_LONG);
			} else {					
				JSONParser parser=new JSONParser();
				 
				Object obj;
				try {
					obj = parser.parse(response.ResponseHTML);
					JSONObject result=(JSONObject) obj;
					if(result.get("code").toString().equals(getString(R.string.Response_Code_Success))){
						Utility.showToast(UserReg.this, "验证码发送成功!",Toast.LENGTH_LONG);
					}else{
						// A failure code shows the server's msg and takes no other action.
						Utility.showToast(UserReg.this, result.get("msg").toString(),Toast.LENGTH_LONG);
					}
					
				} catch (ParseException e) {
					Utility.showToast(UserReg.this, R.string.error_ServerErr, Toast.LENGTH_LONG);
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
