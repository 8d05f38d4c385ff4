/*
 * Lets a user named by the "UserName" intent extra recover a password by phone. An image code is
 * fetched from the server when the screen binds and again on each tap of the image, and the submit
 * button sends the phone number and the typed code back. Both requests run on AsyncTask subclasses
 * registered through AsyncTaskPool; each task's onPostExecute updates the screen, closes the wait
 * dialog and hands the task back to the pool. The two requests share SessionId: the image fetch
 * stores the session id the server returned and the submit sends it, so submitting before any
 * image has arrived sends the initial empty id.
 */
package talvabex.QNK.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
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

/**
 * 找回密码-短信找回
 *
 */
public class VerificationPhone extends BaseActivity implements View.OnClickListener {
	private Button btnBack;
	private Button btnSubmit;
	private EditText txtCode;
	private EditText txtPhone;
	private AutoImageView aivCode;
	/**
	 * Session id from the last image fetch that returned a non-empty body; boundValid sends it
	 * along with the typed code.
	 */
	private String SessionId = "";
	private String Code = "";
	/**
	 * Set from the intent in getParameters and sent as "username" in the submit body; it is null
	 * when the extra is missing.
	 */
	public String UserName = "";
	/**
	 * Each field holds the last task started for its request, and the running-status check before
	 * a new request keeps one of each in flight.
	 */
	AsyncTaskvalidTypeCode taskvalidTypeCode = null;
	AsyncTaskBoundValid taskBoundValid = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.veri_phone);

		// getParameters runs before BindView, but a missing user name only shows a dialog, so
		// binding and the first image fetch still happen until the user presses OK.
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
		txtPhone = (EditText) findViewById(R.id.txtPhone);

		aivCode = (AutoImageView) findViewById(R.id.aivCode);
		aivCode.setOnClickListener(this);

		// The first image is requested as soon as the views exist, which also gives SessionId its
		// first value.
		registerCode();
	}

	/**
	 * Reads the user name; when it is null or empty, a modal alert is shown whose only button
	 * closes the activity.
	 */
	private void getParameters() {
		UserName = this.getIntent().getStringExtra("UserName");
		if (UserName == null || UserName.length() <= 0) {
			AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
			dlgBuilder.setTitle(this.getString(R.string.alert_title));
			dlgBuilder.setMessage(this.getString(R.string.alert_ParameterErr));
			dlgBuilder.setNeutralButton(this.getString(R.string.btn_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							finish();
						}
					});
			dlgBuilder.create().show();
		}
	}

	/**
	 * Requests a new image unless the previous fetch is still running, in which case the tap is
	 * only logged.
	 */
	void registerCode() {
		// 检查任务
		if (taskvalidTypeCode != null
				&& taskvalidTypeCode.getStatus().equals(
						AsyncTask.Status.RUNNING)) {
			Utility.println("taskvalidTypeCode is busy");
		} else {
			// 装配数据
			Map<String, String> jsonMap = new HashMap<String, String>();
			// The map is empty, so the body is "{}"; the fetch task passes only request.action on
			// to the server.
			String jsonData = JSONObject.toJSONString(jsonMap);

			// 向服务器申请数据
			RequestPacket request = new RequestPacket();
			request.action = getString(R.string.action_random);
			request.body = jsonData;

			// AsyncTaskPool.addTask can return null; then no task runs and only the wait dialog is
			// cancelled.
			taskvalidTypeCode = (AsyncTaskvalidTypeCode) AsyncTaskPool
					.addTask(new AsyncTaskvalidTypeCode());
			if (taskvalidTypeCode == null) {
				Utility.cancelWaitDialog();
			} else {
				taskvalidTypeCode.execute(request);
			}
		}
	}

	/**
	 * Validates the phone field before sending: empty input and input that Utility.isMobile
	 * rejects each stop with a toast, and nothing is sent while an earlier submit is still
	 * running.
	 */
	void boundValid() {
		// 检查任务
		if (taskBoundValid != null
				&& taskBoundValid.getStatus().equals(AsyncTask.Status.RUNNING)) {
			Utility.println("taskBoundValid is busy");
		} else if (txtPhone.getText().toString().length() <= 0) {
			Utility.showToast(this, "请输入手机号码", Toast.LENGTH_LONG);
		} else {
			if (!Utility.isMobile(txtPhone.getText().toString())) {
				Utility.showToast(this, "手机号码格式不正确！", Toast.LENGTH_LONG);
			} else {
				// 装配数据
				Map<String, String> jsonMap = new HashMap<String, String>();
				jsonMap.put("target", txtPhone.getText().toString());

				jsonMap.put("type", "T");
				jsonMap.put("username", UserName);
				String jsonData = JSONObject.toJSONString(jsonMap);
				Utility.println(jsonData);

				// 向服务器申请数据
				RequestPacket request = new RequestPacket();
				// The typed code goes into the query string lowercased, so "AbC9" is sent as
				// code=abc9; it is appended as typed, with no URL encoding.
				request.action = getString(R.string.action_boundValid)
						+ "?code="
						+ txtCode.getText().toString().toLowerCase();
				request.body = jsonData;
				// Pairs the code with the session from the image fetch; before any image has
				// arrived this is the empty string.
				request.sessionId = SessionId;
				taskBoundValid = (AsyncTaskBoundValid) AsyncTaskPool
						.addTask(new AsyncTaskBoundValid());
				if (taskBoundValid == null) {
					Utility.cancelWaitDialog();
				} else {
					taskBoundValid.execute(request);
				}

			}
		}
	}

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
			boundValid();
			break;
		case R.id.aivCode:
			registerCode();
			break;
		}
	}

	/**
	 * Sends the submit request on a background thread; the handler callbacks fill one
	 * ResponsePacket, which onPostExecute then reads on the UI thread.
	 */
	class AsyncTaskBoundValid extends
			AsyncTask<RequestPacket, Void, ResponsePacket> {
		@Override
		protected ResponsePacket doInBackground(RequestPacket... args) {

			RequestPacket request = args[0];
			final ResponsePacket response = new ResponsePacket();
			TransServer server = new TransServer(
					Utility.getHttpServerHost(VerificationPhone.this));

			server.request(request, new ResponseHandler() {

				@Override
				public void onError(Object source, RequestPacket request,
						Exception e) {
					response.Error = new ResponseError();
					// Only the exact ServerException class maps to the server-error message; any
					// other exception, including a subclass, is reported as a network error.
					if (e.getClass().equals(ServerException.class)) {
						response.Error.Code = R.string.error_ServerErr;
						response.Error.Message = getString(R.string.error_ServerErr);
					} else {
						response.Error.Code = R.string.error_NetWorkErr;
						response.Error.Message = getString(R.string.error_NetWorkErr);
					}
				}

				@Override
				public void onReceive(Object source, RequestPacket request,
						String responseHtml, String sessionId) {
					// ResponseError.parseJson decides whether the body is an error reply; only
					// when it returns null are the body and the session id kept.
					response.Error = ResponseError.parseJson(responseHtml);
					if (response.Error == null) {
						response.ResponseHTML = responseHtml;
						response.SessionId = sessionId;
					}
				}
			});
			return response;
		}

		@Override
		protected void onPostExecute(ResponsePacket response) {
			if (response.Error != null) {
				Utility.showToast(VerificationPhone.this,
						response.Error.Message, Toast.LENGTH_LONG);
			} else {
				try {
					// 解析
					JSONParser jsonParser = new JSONParser();
					Object json;
					json = jsonParser.parse(response.ResponseHTML);
					JSONObject jsonO = (JSONObject) json;
					String code = jsonO.get("code").toString();
					// Success is decided by comparing the text of the "code" field with the
					// Response_Code_Success string. On success the activity closes; otherwise the
					// server's "msg" is shown.
					if (code.equals(getString(R.string.Response_Code_Success))) {
						Utility.showToast(VerificationPhone.this,
								"提交成功，新密码已经发到您的手机！", Toast.LENGTH_LONG);
						finish();

					} else {
						Utility.showToast(VerificationPhone.this, jsonO
								.get("msg").toString(), Toast.LENGTH_LONG);
					}

				} catch (ParseException e) {
					Utility.showToast(VerificationPhone.this, R.string.error_ServerErr, Toast.LENGTH_LONG);
					e.printStackTrace();
				}

			}
			// Runs after the error, success and parse-failure branches, so the wait dialog closes
			// and the pool releases the task on each of them.
			Utility.cancelWaitDialog();
			AsyncTaskPool.finishTask(this);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Utility.println("AsyncTaskBoundValid Canceled");
		}
	}

	class AsyncTaskvalidTypeCode extends
			AsyncTask<RequestPacket, Void, ResponsePacket> {
		@Override
		protected ResponsePacket doInBackground(RequestPacket... args) {

			RequestPacket request = args[0];
			final ResponsePacket response = new ResponsePacket();
			TransServer server = new TransServer(
					Utility.getHttpServerHost(VerificationPhone.this));

			server.request("http://" + Utility.getHttpServerHost(VerificationPhone.this)
					+ request.action, new ResponseHandler() {

				@Override
				public void onError(Object source, RequestPacket request,
						Exception e) {
					response.Error = new ResponseError();
					if (e.getClass().equals(ServerException.class)) {
						response.Error.Code = R.string.error_ServerErr;
						response.Error.Message = getString(R.string.error_ServerErr);
					} else {
						response.Error.Code = R.string.error_NetWorkErr;
						response.Error.Message = getString(R.string.error_NetWorkErr);
					}
				}

				@Override
				public void onReceive(Object source, RequestPacket request,
						String responseHtml, String sessionId) {
					response.Error = ResponseError.parseJson(responseHtml);
					if (response.Error == null) {
						response.ResponseHTML = responseHtml;
						response.SessionId = sessionId;
					}
				}
			});
			return response;
		}

		@Override
		protected void onPostExecute(ResponsePacket response) {
			if (response.Error != null) {
				Utility.showToast(VerificationPhone.this,
						response.Error.Message, Toast.LENGTH_LONG);
			} else {

				String base64 = response.ResponseHTML;
				Utility.println("response.ResponseHTML:"
						+ response.ResponseHTML);
				// A null or empty body leaves both the old image and the old SessionId in place.
				if (base64 != null && base64.length() > 0) {
					Bitmap bitmap = Utility.stringtoBitmap(base64);
					aivCode.setImageBitmap(bitmap);
					SessionId = response.SessionId;
				}

			}
			Utility.cancelWaitDialog();
			AsyncTaskPool.finishTask(this);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Utility.println("AsyncTaskvalidTypeCode Canceled");
		}
	}
}
