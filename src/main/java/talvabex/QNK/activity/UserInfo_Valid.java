/*
 * Lets the user re-enter an already bound email or phone number, request a verification code for
 * it and submit that code. On a successful check it opens the screen chosen by bindType and passes
 * the server's returned data as authCode. The intent must carry validType and bindType;
 * getParameters reads them before BindView, which uses validType to pick the hint. Each request
 * kind runs as its own AsyncTask: doInBackground posts the packet through TransServer and collects
 * either an error or the raw body, and onPostExecute parses the body, reports the result and
 * releases the wait dialog and AsyncTaskPool slot.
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

public class UserInfo_Valid extends BaseActivity implements OnClickListener{
	private Button btnSubmit,btnGetCode,btnCancel,btnBack;
	private EditText txtTarget,txtCode;
	/**
	 * Filled from the intent's validType extra; it is sent as the type field of both requests and
	 * decides which format check userUpdate applies.
	 */
	private String validType= "";   // E email, T mobile
	/**
	 * Filled from the bindType extra and read only after a successful check, to choose which
	 * screen receives the returned authCode.
	 */
	private String bindType= "";   // T phone, E email, Q security
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userinfo_vaild);
		// getParameters must run before BindView because BindView reads validType to choose the
		// hint.
		getParameters();
		BindView();
	}
	
	void BindView(){
		btnSubmit = (Button) findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(this);
		btnGetCode = (Button) findViewById(R.id.btnGetCode);
		btnGetCode.setOnClickListener(this);
		txtTarget = (EditText) findViewById(R.id.txtTarget);
		btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		// A validType other than E or T leaves the layout's own hint in place.
		if("E".equals(validType)) txtTarget.setHint("请输已绑定的邮箱");
		if("T".equals(validType)) txtTarget.setHint("请输已绑定的手机");
		txtCode = (EditText) findViewById(R.id.txtCode);
	}
	

	private void getParameters() {
		Intent intent = getIntent();
		validType = intent.getStringExtra("validType");
		bindType = intent.getStringExtra("bindType");
		
		// A missing or empty validType asks the activity to finish, since both requests send it as
		// type.
		if (validType == null || validType.length() <= 0){
			finish();
		}
	}
	/**
	 * Kept so that a second tap while a submit is still running is only logged instead of starting
	 * a parallel request.
	 */
	AsyncTaskUserUpdate taskUserUpdate = null;
	
	void userUpdate(){
		if(taskUserUpdate != null && taskUserUpdate.getStatus().equals(Status.RUNNING)){
			Utility.println("taskUserUpdate is busy");
		}
		else{
			// The first check reuses the current hint as its message, so the prompt names the kind
			// of target expected.
			if (txtTarget.getText().toString().length() <= 0){
				Utility.showToast(this, txtTarget.getHint().toString(), Toast.LENGTH_LONG);
				return;
			}
			// Format checks are left to Utility: validType E must pass isEmail and T must pass
			// isMobile, and the first failure stops with a toast.
			if(validType.equals("E")){
				if (txtTarget.getText().toString().length() <= 0){
					Utility.showToast(this, "请输入邮箱", Toast.LENGTH_LONG);
					return;
				}
				if(!Utility.isEmail(txtTarget.getText().toString())){
					Utility.showToast(this, "邮箱格式不正确！", Toast.LENGTH_LONG);
					return;
				}
			}
			if(validType.equals("T")){
				if (txtTarget.getText().toString().length() <= 0){
					Utility.showToast(this, "请输入手机号码", Toast.LENGTH_LONG);
					return;
				}
				if(!Utility.isMobile(txtTarget.getText().toString())){
					Utility.showToast(this, "手机号码格式不正确！", Toast.LENGTH_LONG);
					return;
				}
			}
		
			
			// The body holds target, type and the typed verifyCode; an empty code field is still
			// sent as an empty string.
			Map<String, String> jsonMap = new HashMap<String, String>();
			jsonMap.put("target",txtTarget.getText().toString());
			jsonMap.put("type",validType);
			jsonMap.put("verifyCode",txtCode.getText().toString());
			String jsonData = JSONObject.toJSONString(jsonMap);
			Utility.println(jsonData);
			
			RequestPacket request = new RequestPacket();
			request.action = getString(R.string.action_member_boundValid);
			request.body = jsonData;
			// The validation request carries the session id from the stored ticket.
			request.sessionId = Utility.getTicket(this).SessionId;
			
			// The wait dialog is shown before the null check, so when AsyncTaskPool returns null
			// the dialog is cancelled again and nothing is executed.
			taskUserUpdate = (AsyncTaskUserUpdate) AsyncTaskPool.addTask(new AsyncTaskUserUpdate());
			Utility.showWaitDialog(this, R.string.alert_wait, taskUserUpdate);
			if (taskUserUpdate == null) {
				Utility.cancelWaitDialog();
				return;
			}
			taskUserUpdate.execute(new RequestPacket[] { request });
		}	
	}
	
	
	AsyncTaskCode taskCode = null;
	
	void getCode(){
		if(taskCode != null && taskCode.getStatus().equals(Status.RUNNING)){
			Utility.println("taskCode is busy");
		}
		else{
			// Unlike userUpdate, no format check runs and no wait dialog is opened; the target
			// text is sent as typed together with validType.
			Map<String, String> jsonMap = new HashMap<String, String>();
			jsonMap.put("target",txtTarget.getText().toString());
			jsonMap.put("type",validType);
			String jsonData = JSONObject.toJSONString(jsonMap);
			Utility.println(jsonData);
			
			RequestPacket request = new RequestPacket();
			request.action = getString(R.string.action_member_validCode);
			request.body = jsonData;
			request.sessionId = Utility.getTicket(this).SessionId;
			
			// A null from AsyncTaskPool means the task was not admitted, so the method returns
			// without sending.
			taskCode = (AsyncTaskCode) AsyncTaskPool.addTask(new AsyncTaskCode());
			if (taskCode == null) {
				Utility.cancelWaitDialog();
				return;
			}
			taskCode.execute(new RequestPacket[] { request });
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
			case R.id.btnSubmit:
				userUpdate();
				break;
			case R.id.btnCancel:
				// Cancel clears only the target field; the typed code stays.
				txtTarget.setText("");
				break;
			case R.id.btnGetCode:
				getCode();
				break;
		}
	}
	
	class AsyncTaskUserUpdate extends AsyncTask<RequestPacket, Void, ResponsePacket> {
		@Override
		protected ResponsePacket doInBackground(RequestPacket... args) {
			RequestPacket request = args[0];
			final ResponsePacket response = new ResponsePacket();

			TransServer server = new TransServer(Utility.getHttpServerHost(UserInfo_Valid.this));
			// The handler writes into the final response object, which is returned as soon as
			// request returns. onPostExecute tells the outcomes apart by whether Error is set.
			server.request(request, new ResponseHandler() {
				@Override
				public void onError(Object source, RequestPacket request,Exception error) {
					response.Error = new ResponseError();
					// getClass().equals matches ServerException exactly, so a subclass of it is
					// reported as a network error.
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
					// parseJson returning null is taken as success; only then are the raw body and
					// session id kept for parsing on the UI thread.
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
				Utility.showToast(UserInfo_Valid.this, response.Error.Message,Toast.LENGTH_LONG);
			} else {					
				JSONParser parser=new JSONParser();
				 
				Object obj;
				try {
					obj = parser.parse(response.ResponseHTML);
					JSONObject result=(JSONObject) obj;
					// The code field is compared as text against the Response_Code_Success
					// resource. On a match a toast is shown, and result.data goes to the next
					// screen as authCode.
					if(result.get("code").toString().equals(getString(R.string.Response_Code_Success))){
						Utility.showToast(UserInfo_Valid.this, "验证成功!",Toast.LENGTH_LONG);
						if(bindType.equals("T")){
							Intent intent = new Intent(UserInfo_Valid.this,UserInfo_EditPhone.class);
							intent.putExtra("authCode",result.get("data").toString());
							startActivity(intent);
						}else if(bindType.equals("E")){
							Intent intent = new Intent(UserInfo_Valid.this,UserInfo_EditEmail.class);
							intent.putExtra("authCode",result.get("data").toString());
							startActivity(intent);
						}else if(bindType.equals("Q")){
							Intent intent = new Intent(UserInfo_Valid.this,UserSecurity.class);
							intent.putExtra("authCode",result.get("data").toString());
							startActivity(intent);
						}
						// finish runs after any success, including a bindType that matches none of
						// T, E or Q, in which case no screen is opened.
						finish();
					}else{
						// Any other code shows the server's msg text and keeps the screen open for
						// another try.
						Utility.showToast(UserInfo_Valid.this, result.get("msg").toString(),Toast.LENGTH_LONG);
					}
					
				} catch (ParseException e) {
					Utility.showToast(UserInfo_Valid.this, R.string.error_ServerErr, Toast.LENGTH_LONG);
					// A body that is not JSON is shown as a server error. The dialog and the pool slot are
					// still released below.
					e.printStackTrace();
				}
			}	
		    // Reached after both the error toast and the parse branch, so the dialog is closed and
		    // the pool slot freed for failed and successful replies alike.
		    Utility.cancelWaitDialog();
		    AsyncTaskPool.finishTask(this);
		}
			 
		@Override
		protected void onCancelled() {
				// Only logs; AsyncTask does not call onPostExecute after a cancel.
				super.onCancelled();
				Utility.println("AsyncTaskRegisterCode Canceled");
		}
	}
	
	/**
	 * Uses the same transport path as AsyncTaskUserUpdate but for the code-sending action; a
	 * success only shows a toast.
	 */
	class AsyncTaskCode extends AsyncTask<RequestPacket, Void, ResponsePacket> {
		@Override
		protected ResponsePacket doInBackground(RequestPacket... args) {
			RequestPacket request = args[0];
			final ResponsePacket response = new ResponsePacket();

			TransServer server = new TransServer(Utility.getHttpServerHost(UserInfo_Valid.this));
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
				Utility.showToast(UserInfo_Valid.this, response.Error.Message,Toast.LENGTH_LONG);
			} else {					
				JSONParser parser=new JSONParser();
				 
				Object obj;
				try {
					obj = parser.parse(response.ResponseHTML);
					JSONObject result=(JSONObject) obj;
					if(result.get("code").toString().equals(getString(R.string.Response_Code_Success))){
						Utility.showToast(UserInfo_Valid.this, "验证码发送成功!",Toast.LENGTH_LONG);
					}else{
						// On a failure code, Utility.gotoError is given the code first, and then
						// the server's msg is shown as a toast.
						Utility.gotoError(UserInfo_Valid.this, result.get("code").toString());
						Utility.showToast(UserInfo_Valid.this, result.get("msg").toString(),Toast.LENGTH_LONG);
					}
					
				} catch (ParseException e) {
					Utility.showToast(UserInfo_Valid.this, R.string.error_ServerErr, Toast.LENGTH_LONG);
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
