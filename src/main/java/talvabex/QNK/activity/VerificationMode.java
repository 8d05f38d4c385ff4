/*
 * Lists the recovery methods a user may use and opens the one chosen. The launching intent must
 * carry UserName, Code and SessionId; when all three are present it writes the prompt and asks the
 * server for that user's methods, sending Code in the query and SessionId with the request. The
 * means list in the answer makes the matching rows visible, and tapping a row starts the security,
 * phone or email screen. BindView has to run before getParameters, because getParameters writes
 * tvMsg.
 */
package talvabex.QNK.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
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

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class VerificationMode extends BaseActivity implements
		View.OnClickListener {
	private Button btnBack;
	private LinearLayout linearSecurity;
	private LinearLayout linearLine1;
	private LinearLayout linearPhone;
	private LinearLayout linearLine2;
	private LinearLayout linearEmail;
	private TextView tvMsg;
	private Button btnNext;
	private String UserName = "";
	private String Code = "";
	/**
	 * Code and SessionId are used only for the method lookup; they are not passed on to the next
	 * screen.
	 */
	private String SessionId = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.verificationmode);
		BindView();
		getParameters();
	}
	
	@Override
	void BindView() {
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		linearSecurity = (LinearLayout) findViewById(R.id.linearSecurity);
		linearSecurity.setOnClickListener(this);
		linearLine1 = (LinearLayout) findViewById(R.id.linearLine1);
		linearLine1.setOnClickListener(this);
		linearPhone = (LinearLayout) findViewById(R.id.linearPhone);
		linearPhone.setOnClickListener(this);
		linearLine2 = (LinearLayout) findViewById(R.id.linearLine2);
		linearLine2.setOnClickListener(this);
		linearEmail = (LinearLayout) findViewById(R.id.linearEmail);
		linearEmail.setOnClickListener(this);
		tvMsg = (TextView) findViewById(R.id.tvMsg);
	}

	private void getParameters() {
		Intent from = this.getIntent();
		UserName = from.getStringExtra("UserName");
		Code = from.getStringExtra("Code");
		SessionId = from.getStringExtra("SessionId");
		// If any of the three values is missing or empty, the alert is shown, its button finishes
		// the activity, and no request is sent.
		if (UserName == null || UserName.length() <= 0 || Code == null
				|| Code.length() <= 0 || SessionId == null
				|| SessionId.length() <= 0) {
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
							VerificationMode.this.finish();
						}
					});
			// 显示对话框
			dlgBuilder.create().show();
		} else {
			// htmlEncode escapes the name before it goes inside the red font tag, so a name such
			// as a<b is shown as text rather than read as markup; the prompt asks the user to
			// choose a verification method.
			tvMsg.setText(Html
							.fromHtml("您正在为<font color='red'>"
									+ TextUtils.htmlEncode(UserName) +"</font>"+ "找回密码，请选择验证方式："));
			getValidType();
		}
	}
	
	AsyncTaskValidType taskValidType = null;

	/**
	 * Only a task in the RUNNING state blocks a new lookup; otherwise a new task instance is
	 * created.
	 */
	void getValidType() {
		// 若当前任务正在运行中则退出
		if (taskValidType != null
				&& taskValidType.getStatus().equals(AsyncTask.Status.RUNNING)) {
			Utility.println("taskValidType is busy");
			return;
		}

		// 等待画面开始

		// 创建提交的JSON数据
		Map<String, String> jsonMap = new HashMap<String, String>();
		jsonMap.put("username", UserName);
		String jsonData = JSONObject.toJSONString(jsonMap);

		// 请求数据
		RequestPacket request = new RequestPacket();
		// e.g. a Code of "AbC" is sent as ?code=abc.
		request.action = this.getString(R.string.action_validtype)+"?code="+Code.toLowerCase();
		request.body = jsonData;
		request.sessionId = SessionId;

		// 异步加载开始
		taskValidType = (AsyncTaskValidType) AsyncTaskPool
				.addTask(new AsyncTaskValidType());
		// The wait dialog is shown before the null check, so when addTask returns null it is
		// dismissed right away.
		Utility.showWaitDialog(this, R.string.alert_wait, taskValidType);

		if (taskValidType == null) {
			Utility.cancelWaitDialog();
		} else {
			taskValidType.execute(request);
		}
	}
	
	class AsyncTaskValidType extends
			AsyncTask<RequestPacket, Void, ResponsePacket> {

		@Override
		protected ResponsePacket doInBackground(RequestPacket... params) {
			RequestPacket request = params[0];
			final ResponsePacket back = new ResponsePacket();
			
			// 服务器应答
			TransServer server = new TransServer(Utility
					.getHttpServerHost(VerificationMode.this));
			server.request(request, new ResponseHandler() {
				@Override
				public void onError(Object source, RequestPacket request,
						Exception error) {
					back.Error = new ResponseError();
					if (error.getClass().equals(ServerException.class)) {
						back.Error.Code = R.string.error_ServerErr;
						back.Error.Message = VerificationMode.this
								.getString(R.string.error_ServerErr);
					} else {
						back.Error.Code = R.string.error_NetWorkErr;
						back.Error.Message = VerificationMode.this
								.getString(R.string.error_NetWorkErr);
					}
				}

				@Override
				public void onReceive(Object source, RequestPacket request,
						String html, String sessionId) {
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
			if (result.Error != null) {
				Utility.showToast(VerificationMode.this, result.Error.Message,
						Toast.LENGTH_LONG);
			} else {
				JSONParser parser = new JSONParser();
				try {
					Object obj = parser.parse(result.ResponseHTML);
					JSONObject jsonresult = (JSONObject) obj;
					// The code field gives three outcomes: success reads data, "3000" shows msg
					// and closes this screen, and any other value shows msg and leaves the screen
					// open.
					if (jsonresult.get("code").toString()
							.equals(VerificationMode.this
									.getString(R.string.Response_Code_Success))) {
						// data is turned into text and parsed again, which works whether the
						// server sent it as a nested object or as a JSON string.
						String data = jsonresult.get("data").toString();
						JSONObject jsonObject = (JSONObject) new JSONParser()
								.parse(data);
						// toNextPage is compared as text, so a boolean true and the string "true"
						// both pass.
						if (jsonObject.get("toNextPage").toString()
								.equals("true")) {
							// 可以跳转到下一个页面
							JSONArray means = (JSONArray) new JSONParser()
									.parse(jsonObject.get("means").toString());
							// Each entry shows rows: Q shows linearSecurity and linearLine1, T
							// shows linearPhone and linearLine2, and E shows only linearEmail.
							// Other letters are ignored, and a repeated letter just sets the same
							// views again.
							for (Object object : means) {
								Utility.println("object:"+object.toString());
								String objects = object.toString();
								if (objects.equals("Q")) {
									linearSecurity.setVisibility(View.VISIBLE);
									linearLine1.setVisibility(View.VISIBLE);
								}
								if (objects.equals("T")) {
									linearPhone.setVisibility(View.VISIBLE);
									linearLine2.setVisibility(View.VISIBLE);
								}
								if (objects.equals("E")) {
									linearEmail.setVisibility(View.VISIBLE);
								}
							}
						} else {
							// A missing message makes the toast text empty.
							String Message = jsonObject.get("message") != null ? jsonObject
									.get("message").toString() : "";
							Utility.showToast(VerificationMode.this, Message,
									Toast.LENGTH_LONG);
						}
					} else if(jsonresult.get("code").toString()
							.equals("3000")){
						Utility.showToast(VerificationMode.this, jsonresult
								.get("msg").toString(), Toast.LENGTH_LONG);
						VerificationMode.this.finish();
					} else {
						Utility.showToast(VerificationMode.this, jsonresult
								.get("msg").toString(), Toast.LENGTH_LONG);
					}
				} catch (ParseException e) {
					// A body that cannot be parsed is reported with the generic server error.
					Utility.showToast(VerificationMode.this, R.string.error_ServerErr, Toast.LENGTH_LONG);
					e.printStackTrace();
				}
			}
			// 等待画面结束
			Utility.cancelWaitDialog();

			// 从线程池中删除这个完成的任务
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
		// Only logs the request code; no result is used.
		Utility.println("onActivityResult:" + requestCode);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			this.finish();
			break;

		// Each method row passes only UserName to its screen. linearLine1 and linearLine2 have
		// click listeners but no case in this switch, so taps on them do nothing.
		case R.id.linearSecurity:
			// 安全密码
			Intent securityIntent = new Intent(this,
					VerificationSecurity.class);
			securityIntent.putExtra("UserName", UserName);
			startActivity(securityIntent);
			break;

		case R.id.linearPhone:
			// 手机
			Intent phoneIntent = new Intent(this,
					VerificationPhone.class);
			phoneIntent.putExtra("UserName", UserName);
			startActivity(phoneIntent);
			break;

		case R.id.linearEmail:
			// 邮箱
			Intent emailIntent = new Intent(this,
					VerificationEmail.class);
			emailIntent.putExtra("UserName", UserName);
			startActivity(emailIntent);
			break;
		}
	}
}
