/*
 * Runs the email step of password recovery for the user named in the launching intent. On creation
 * it reads UserName and then binds views, which at once fetches a captcha image; tapping the image
 * fetches a fresh one. The session id returned with the captcha is kept in SessionId and sent back
 * with the submit request along with the typed code, so a captcha has to load before a submit can
 * match it. Each network call runs in its own AsyncTask registered with AsyncTaskPool, and a
 * second call of the same kind is ignored while one is still running.
 */
package talvabex.QNK.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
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

public class VerificationEmail extends BaseActivity implements
		View.OnClickListener {
	private Button btnBack;
	private Button btnSubmit;
	private EditText txtCode;
	private EditText txtEmail;
	private AutoImageView aivCode;
	/**
	 * Session id that came with the last captcha image; it stays empty until a captcha loads and
	 * is then sent as the sessionId of the submit request.
	 */
	private String SessionId = "";
	private String Code = "";
	/**
	 * Filled from the intent extra "UserName"; it can be null when the extra is missing, and the
	 * alert in getParameters then offers only a button that finishes the activity.
	 */
	public String UserName = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.veri_email);
		// BindView still runs after the parameter alert is shown, so the captcha fetch starts even
		// when UserName is missing.
		getParameters();
		BindView();
	}
	
	@Override
	void BindView() {
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		btnSubmit = (Button) findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(this);
		txtCode = (EditText) findViewById(R.id.txtCode);
		txtEmail = (EditText) findViewById(R.id.txtEmail);
		aivCode = (AutoImageView) findViewById(R.id.aivCode);
		aivCode.setOnClickListener(this);
		// Called only after aivCode is bound, because the fetch's onPostExecute sets the bitmap on
		// it.
		registerCode();
	}
	
	private void getParameters() {
		UserName = this.getIntent().getStringExtra("UserName");
		if(UserName==null || UserName.length()<=0){
			// 创建对话框对象
			AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
			// 设置对话框标题
			dlgBuilder.setTitle(getString(R.string.alert_title));
			dlgBuilder.setMessage(getString(R.string.alert_ParameterErr));
			// 添加按钮
			dlgBuilder.setNeutralButton(getString(R.string.btn_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							VerificationEmail.this.finish();
						}
					});
			// 显示对话框
			dlgBuilder.create().show();
		}
	}
	
	AsyncTaskvalidTypeCode taskvalidTypeCode = null;

	/**
	 * Only a task in the RUNNING state blocks a new fetch; a pending or finished task is replaced
	 * by a new instance, since an AsyncTask can execute only once.
	 */
	void registerCode() {
		// 若当前任务正在运行中则退出
		if (taskvalidTypeCode != null
				&& taskvalidTypeCode.getStatus().equals(AsyncTask.Status.RUNNING)) {
			Utility.println("taskvalidTypeCode is busy");
			return;
		}

		// 创建提交的JSON数据
		Map<String, String> jsonMap = new HashMap<String, String>();
		// The map is empty, so the body is just {}.
		String jsonData = JSONObject.toJSONString(jsonMap);

		// 请求数据
		RequestPacket request = new RequestPacket();
		request.action = this.getString(R.string.action_random);
		request.body = jsonData;

		// 异步加载开始
		taskvalidTypeCode = (AsyncTaskvalidTypeCode) AsyncTaskPool
				.addTask(new AsyncTaskvalidTypeCode());

		// AsyncTaskPool.addTask can return null; then nothing is sent and only the wait dialog is
		// dismissed.
		if (taskvalidTypeCode == null) {
			Utility.cancelWaitDialog();
		} else {
			taskvalidTypeCode.execute(request);
		}
	}

	class AsyncTaskvalidTypeCode extends
			AsyncTask<RequestPacket, Void, ResponsePacket> {

		@Override
		protected ResponsePacket doInBackground(RequestPacket... params) {
			RequestPacket request = params[0];
			final ResponsePacket back = new ResponsePacket();
			
			// 服务器应答
			TransServer server = new TransServer(Utility.getHttpServerHost(VerificationEmail.this));
			server.request("http://"+Utility.getHttpServerHost(VerificationEmail.this)+request.action, new ResponseHandler() {
				@Override
				public void onError(Object source, RequestPacket request, Exception error) {
					back.Error = new ResponseError();
					// The class is compared exactly, so only a ServerException itself maps to the
					// server message; a subclass or any other exception maps to the network
					// message.
					if (error.getClass().equals(ServerException.class)) {
						back.Error.Code = R.string.error_ServerErr;
						back.Error.Message = VerificationEmail.this.getString(R.string.error_ServerErr);
					} else {
						back.Error.Code = R.string.error_NetWorkErr;
						back.Error.Message = VerificationEmail.this.getString(R.string.error_NetWorkErr);
					}
				}

				@Override
				public void onReceive(Object source, RequestPacket request, String html, String sessionId) {
					// A non-null parseJson result marks the body as a server error; the body and
					// session id are kept only when it is null.
					back.Error = ResponseError.parseJson(html);
					if (back.Error == null) {
						back.ResponseHTML = html;
						back.SessionId = sessionId;
					}
				}
			});

			// back holds whatever the handler set while request ran; if neither callback fired,
			// Error is null and ResponseHTML is unset.
			return back;
		}

		@Override
		protected void onPostExecute(ResponsePacket result) {
			// Runs on the UI thread. A null or empty body leaves both the image and SessionId
			// unchanged, so the captcha already on screen and its session stay in use.
			if (result.Error != null) {
				Utility.showToast(VerificationEmail.this, result.Error.Message, Toast.LENGTH_LONG);
			} else {
				String base64 = result.ResponseHTML;
				Utility.println("response.ResponseHTML:"+result.ResponseHTML);
				if (base64 != null && base64.length() > 0) {
					aivCode.setImageBitmap(Utility
							.stringtoBitmap(base64));
					// SessionId is set only together with a new image, so it belongs to the
					// captcha on screen.
					SessionId = result.SessionId;
				}
			}
			// 等待画面结束
			Utility.cancelWaitDialog();

			//从线程池中删除这个完成的任务
			AsyncTaskPool.finishTask(this);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Utility.println("AsyncTaskvalidTypeCode Canceled");
		}
	}
	
	AsyncTaskBoundValid taskBoundValid = null;

	/**
	 * Checks the email locally before any request: empty text shows "please enter email" and a
	 * failed Utility.isEmail check shows "email format is wrong"; the captcha field is not checked
	 * and may be empty.
	 */
	void boundValid() {
		// 若当前任务正在运行中则退出
		if (taskBoundValid != null
				&& taskBoundValid.getStatus().equals(AsyncTask.Status.RUNNING)) {
			Utility.println("taskBoundValid is busy");
			return;
		}
		if (txtEmail.getText().length() <= 0) {
			Utility.showToast(this, "请输入邮箱", Toast.LENGTH_LONG);
			return;
		}
		if (!Utility.isEmail(txtEmail.getText().toString())) {
			Utility.showToast(this, "邮箱格式不正确！", Toast.LENGTH_LONG);
			return;
		}

		// 创建提交的JSON数据
		Map<String, String> jsonMap = new HashMap<String, String>();
		jsonMap.put("target", txtEmail.getText().toString());
		// Type "E" is the same letter the mode screen reads from its means list to show the email
		// row.
		jsonMap.put("type", "E");
		jsonMap.put("username", UserName);
		String jsonData = JSONObject.toJSONString(jsonMap);
		Utility.println(jsonData);

		// 请求数据
		RequestPacket request = new RequestPacket();
		// The captcha code goes into the query string in lower case, e.g. a typed "Ab3X" is sent
		// as code=ab3x, while target, type and username travel in the JSON body.
		request.action = this.getString(R.string.action_boundValid)+"?code="+txtCode.getText().toString().toLowerCase();
		request.body = jsonData;
		// Links the typed code to the captcha that registerCode fetched; it is empty if no captcha
		// has loaded.
		request.sessionId = SessionId;

		// 异步加载开始
		taskBoundValid = (AsyncTaskBoundValid) AsyncTaskPool
				.addTask(new AsyncTaskBoundValid());

		if (taskBoundValid == null) {
			Utility.cancelWaitDialog();
		} else {
			taskBoundValid.execute(request);
		}
	}

	class AsyncTaskBoundValid extends
			AsyncTask<RequestPacket, Void, ResponsePacket> {

		@Override
		protected ResponsePacket doInBackground(RequestPacket... params) {
			RequestPacket request = params[0];
			final ResponsePacket back = new ResponsePacket();
			
			// 服务器应答
			TransServer server = new TransServer(Utility.getHttpServerHost(VerificationEmail.this));
			server.request(request, new ResponseHandler() {
				@Override
				public void onError(Object source, RequestPacket request, Exception error) {
					back.Error = new ResponseError();
					if (error.getClass().equals(ServerException.class)) {
						back.Error.Code = R.string.error_ServerErr;
						back.Error.Message = VerificationEmail.this.getString(R.string.error_ServerErr);
					} else {
						back.Error.Code = R.string.error_NetWorkErr;
						back.Error.Message = VerificationEmail.this.getString(R.string.error_NetWorkErr);
					}
				}

				@Override
				public void onReceive(Object source, RequestPacket request, String html, String sessionId) {
					back.Error = ResponseError.parseJson(html);
					if (back.Error == null) {
						back.ResponseHTML = html;
						back.SessionId = sessionId;
					}
				}
			});

			return back;
		}

		@Override
		protected void onPostExecute(ResponsePacket result) {
			// Success means the JSON code field equals Response_Code_Success: a toast says the new
			// password was sent to the email and the activity finishes. Any other code shows the
			// server's msg and keeps the screen open for another try.
			if (result.Error != null) {
				Utility.showToast(VerificationEmail.this, result.Error.Message, Toast.LENGTH_LONG);
			} else {
				JSONParser parser = new JSONParser();
				try {
					Object obj = parser.parse(result.ResponseHTML);
					JSONObject jsonresult = (JSONObject) obj;
					if (jsonresult.get("code").toString()
							.equals(VerificationEmail.this.getString(R.string.Response_Code_Success))) {
						Utility.showToast(VerificationEmail.this, "提交成功，新密码已经发到您的邮箱！",
								Toast.LENGTH_LONG);
                        finish();
					}else{
						Utility.showToast(VerificationEmail.this, jsonresult.get("msg").toString(),
								Toast.LENGTH_LONG);
					}
				} catch (ParseException e) {
					// A body that is not valid JSON is reported with the generic server error.
					Utility.showToast(VerificationEmail.this, R.string.error_ServerErr, Toast.LENGTH_LONG);
					e.printStackTrace();
				}
			}
			// 等待画面结束
			Utility.cancelWaitDialog();

			//从线程池中删除这个完成的任务
			AsyncTaskPool.finishTask(this);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Utility.println("AsyncTaskBoundValid Canceled");
		}
	}

	/**
	 * Only logs the request code; no result is used.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Utility.println("onActivityResult:" + requestCode);
	}

	@Override
	public void onClick(View v) {
		// Back closes the screen, submit sends the email request, and tapping the captcha image
		// loads a new one.
		switch (v.getId()) {
		case R.id.btnBack:
			this.finish();
			break;

		case R.id.btnSubmit:
			boundValid();
			break;
		case R.id.aivCode:
			this.registerCode();
			break;
		}
	}
}
