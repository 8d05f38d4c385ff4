/*
 * Starts password recovery by asking for a user name and a picture verification code, then handing
 * both to VerificationMode. BindView wires the controls and at once calls registerCode, which
 * fetches a code image in an AsyncTaskvalidTypeCode started through AsyncTaskPool; tapping the
 * image fetches a fresh one. When that task succeeds it decodes the returned text into the image
 * and keeps the server session id in sessionId. The session id travels with the typed code to the
 * next step, so that step depends on the most recently loaded image.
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

public class ForgetPwd extends BaseActivity  implements android.view.View.OnClickListener {
	private Button btnBack;
	private Button btnNext;
	private EditText txtCode;
	private EditText txtUserName;
	private AutoImageView aivCode;
	/**
	 * Stays empty until a code image loads successfully; the next screen receives whatever value
	 * it holds when Next is pressed.
	 */
	private String sessionId="";
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgetpwd);	
		BindView();
	}
	
	void BindView() {
		btnBack= (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);	
		btnNext= (Button)findViewById(R.id.btnNext);
		btnNext.setOnClickListener(this);
		txtCode=(EditText)findViewById(R.id.txtCode);
		txtUserName=(EditText)findViewById(R.id.txtUserName);
		aivCode = (AutoImageView)this.findViewById(R.id.aivCode);
		// The image itself is clickable, and each tap asks for a new code through registerCode.
		aivCode.setOnClickListener(this);
		//初始化一个请求验证码的方法
		registerCode();
	}  
    
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {       
	       Utility.println("onActivityResult:"+requestCode);   
	}
	public void onClick(View v) {
		switch(v.getId())
		{
			case R.id.btnBack://后退
				finish();
				break;
			case R.id.aivCode://更新验证码
				registerCode();
				break;				
			case R.id.btnNext://下一步点击判断
				// Both fields only have to be non-empty; no format check happens here.
				if(txtUserName.getText().length()<=0)
				{
					Utility.showToast(this, "请输入用户名!", Toast.LENGTH_LONG);
					return;
				}
				if(txtCode.getText().length()<=0)
				{
					Utility.showToast(this, "请输入图片验证码!", Toast.LENGTH_LONG);
					return;
				}				
				Intent intent = new Intent(this,VerificationMode.class);				
				intent.putExtra("UserName", txtUserName.getText().toString());
				intent.putExtra("Code", txtCode.getText().toString());
				// Passes the session that produced the displayed image, so the typed code can be
				// checked under that same session.
				intent.putExtra("SessionId",sessionId);				
				startActivity(intent);				
				break;
				
			default:
				break;
		}		
	}
	
	void registerCode()
	{
		// While a fetch is still running a new one is refused, so rapid taps on the image start at
		// most one request.
		if (taskvalidTypeCode != null) {
			if (taskvalidTypeCode.getStatus().equals(AsyncTask.Status.RUNNING)) {
				Utility.println("taskvalidTypeCode is busy");
				return;
			}
		}		
		Map<String, String> jsonMap = new HashMap<String, String>();
		// The empty map serializes to "{}", which becomes the request body.
		String jsonData = JSONObject.toJSONString(jsonMap);
		
		RequestPacket request = new RequestPacket();
		request.action = getString(R.string.action_random);// 接口方法
		request.body = jsonData;
		// If the pool refuses the task, the method returns without fetching and the old image
		// stays.
		taskvalidTypeCode = (AsyncTaskvalidTypeCode) AsyncTaskPool.addTask(new AsyncTaskvalidTypeCode());
		if (taskvalidTypeCode == null) {
			Utility.cancelWaitDialog();
			return;
		}
		taskvalidTypeCode.execute(request);
	}	
	/* 图片验证码 */
	AsyncTaskvalidTypeCode taskvalidTypeCode=null;
	class AsyncTaskvalidTypeCode extends AsyncTask<RequestPacket, Void, ResponsePacket> {
		protected ResponsePacket doInBackground(RequestPacket... args) {
			RequestPacket request = args[0];
			final ResponsePacket response = new ResponsePacket();
			TransServer server = new TransServer(Utility.getHttpServerHost(ForgetPwd.this));
			// Requests a full URL built from the server host and the action path; the response is
			// filled by the handler callbacks below.
			server.request("http://" + Utility.getHttpServerHost(ForgetPwd.this) + request.action, new ResponseHandler() {
				@Override
				public void onError(Object source, RequestPacket req, Exception error) {
					response.Error = new ResponseError();
					// Exact class match, so only ServerException itself maps to the server error
					// and every other exception to the network error.
					if (error.getClass().equals(ServerException.class)) {
						response.Error.Code = R.string.error_ServerErr;
						response.Error.Message = getString(R.string.error_ServerErr);
					} else {
						response.Error.Code = R.string.error_NetWorkErr;
						response.Error.Message = getString(R.string.error_NetWorkErr);
					}
				}

				@Override
				public void onReceive(Object source, RequestPacket req, String resp, String sessionId) {
					// A null from parseJson counts as success, and only then are the body and
					// session id stored.
					response.Error = ResponseError.parseJson(resp);
					if (response.Error == null) {
						response.ResponseHTML = resp;
						response.SessionId = sessionId;
					}
				}
			});
			return response;
		}

		protected void onPostExecute(final ResponsePacket response) {
			if (response.Error != null) {
				Utility.showToast(ForgetPwd.this, response.Error.Message, Toast.LENGTH_LONG);
			} else {
				// The body is treated as a base64 image string and decoded by
				// Utility.stringtoBitmap; sessionId is updated only when the body is non-empty, so
				// it always changes together with the shown image.
				String base64=response.ResponseHTML;
				Utility.println("response.ResponseHTML:"+response.ResponseHTML);
				if(base64!=null&&base64.length()>0)
				{
					aivCode.setImageBitmap(Utility.stringtoBitmap(base64));
					sessionId=response.SessionId;
				}
			}
			Utility.cancelWaitDialog();
			// The wait dialog is cleared and the pool slot released whether the fetch succeeded or
			// failed.
			AsyncTaskPool.finishTask(this);
		}

		protected void onCancelled() {
			super.onCancelled();
			Utility.println("AsyncTaskvalidTypeCode Canceled");
		}
	}
}
