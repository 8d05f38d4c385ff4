/*
 * Lets a user named by the "UserName" intent extra recover a password by answering three security
 * questions. When the views are bound, one background task loads the questions set for that user
 * and fills the three question labels by their "sn" numbers. The submit button first checks that
 * all three answers are filled, then sends them back under sn 1 to 3 on a second task. Both tasks
 * are AsyncTask subclasses registered through AsyncTaskPool; each one's onPostExecute shows the
 * outcome, cancels the wait dialog and hands the task back to the pool.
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
import talvabex.QNK.util.PopupButton;
import talvabex.QNK.util.Utility;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * 找回密码-安保服务
 *
 */
public class VerificationSecurity extends BaseActivity implements
		View.OnClickListener {
	private Button btnBack;
	private Button btnSubmit;

	private PopupButton linear1;
	private PopupButton linear2;
	private PopupButton linear3;
	private TextView txtQuestion1;
	private TextView txtQuestion2;
	private TextView txtQuestion3;
	private EditText txtAnswer1;
	private EditText txtAnswer2;
	private EditText txtAnswer3;

	/**
	 * Read from the intent in getParameters and sent as "username" in both request bodies; it is
	 * null when the extra is missing.
	 */
	public String UserName = "";
	/**
	 * Last task started for each request; safeQuestionValid checks its task's status so that a
	 * second submit is not started while one is running.
	 */
	AsyncTasksettedSafeQuestions tasksettedSafeQuestions = null;
	AsyncTasksafeQuestionValid tasksafeQuestionValid = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.veri_security);

		// getParameters runs first, but a missing user name only shows a dialog, so the question
		// load still starts with that name until OK closes the screen.
		getParameters();
		BindView();
	}

	@Override
	void BindView() {
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		btnSubmit = (Button) findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(this);

		linear1 = (PopupButton) findViewById(R.id.linear1);
		linear2 = (PopupButton) findViewById(R.id.linear2);
		linear3 = (PopupButton) findViewById(R.id.linear3);

		txtQuestion1 = (TextView) findViewById(R.id.txtQuestion1);
		txtQuestion2 = (TextView) findViewById(R.id.txtQuestion2);
		txtQuestion3 = (TextView) findViewById(R.id.txtQuestion3);

		txtAnswer1 = (EditText) findViewById(R.id.txtAnswer1);
		txtAnswer2 = (EditText) findViewById(R.id.txtAnswer2);
		txtAnswer3 = (EditText) findViewById(R.id.txtAnswer3);

		// onClick handles only back and submit, so this call during binding is the only place the
		// questions are requested.
		loadsettedSafeQuestionsData();

	}

	/**
	 * Reads the user name; when it is null or empty, a modal alert appears whose only button
	 * finishes the activity.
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
			safeQuestionValid();
			break;
		}
	}

	/**
	 * Sends {"username": UserName} to the settedSafeQuestions action; the reply fills the question
	 * labels in AsyncTasksettedSafeQuestions.onPostExecute.
	 */
	private void loadsettedSafeQuestionsData() {
		// 检查任务
		if (tasksettedSafeQuestions != null
				&& tasksettedSafeQuestions.getStatus().equals(
						AsyncTask.Status.RUNNING)) {
			Utility.println("tasksettedSafeQuestions is busy");
		}

		// 装配数据
		Map<String, String> jsonMap = new HashMap<String, String>();
		jsonMap.put("username", UserName);
		String jsonData = JSONObject.toJSONString(jsonMap);
		Utility.println(jsonData);
		// 向服务器申请数据
		RequestPacket request = new RequestPacket();
		request.action = getString(R.string.action_settedSafeQuestions);

		request.body = jsonData;

		// addTask can return null; in that case nothing is sent and the question labels keep their
		// current text.
		tasksettedSafeQuestions = (AsyncTasksettedSafeQuestions) AsyncTaskPool
				.addTask(new AsyncTasksettedSafeQuestions());
		if (tasksettedSafeQuestions != null) {
			tasksettedSafeQuestions.execute(request);
		}

	}

	/**
	 * Checks run in order and stop at the first empty answer, so when answers two and three are
	 * both empty only the toast for answer two appears. Nothing is trimmed, so an answer made only
	 * of spaces passes.
	 */
	private void safeQuestionValid() {
		// 检查任务
		if (tasksafeQuestionValid != null
				&& tasksafeQuestionValid.getStatus().equals(
						AsyncTask.Status.RUNNING)) {
			Utility.println("tasksafeQuestionValid is busy");
			return;
		}
		if (txtAnswer1.getText() == null
				|| txtAnswer1.getText().toString().length() <= 0) {
			Utility.showToast(this, "请输入答案一", Toast.LENGTH_LONG);
		} else if (txtAnswer2.getText() == null
				|| txtAnswer2.getText().toString().length() <= 0) {
			Utility.showToast(this, "请输入答案二", Toast.LENGTH_LONG);
		} else if (txtAnswer3.getText() == null
				|| txtAnswer3.getText().toString().length() <= 0) {
			Utility.showToast(this, "请输入答案三", Toast.LENGTH_LONG);
		} else {
			// 显示提示

			JSONArray jsonarray = new JSONArray();
			JSONObject resultJson = new JSONObject();
			resultJson.put("username", UserName);
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("sn", 1);
			jsonObj.put("answer", txtAnswer1.getText().toString());
			jsonarray.add(jsonObj);

			JSONObject jsonObj1 = new JSONObject();
			jsonObj1.put("sn", 2);
			jsonObj1.put("answer", txtAnswer2.getText().toString());
			jsonarray.add(jsonObj1);

			JSONObject jsonObj2 = new JSONObject();
			jsonObj2.put("sn", 3);
			jsonObj2.put("answer", txtAnswer3.getText().toString());
			jsonarray.add(jsonObj2);
			resultJson.put("questions", jsonarray);
			// 装配数据
			String jsonData = JSONObject.toJSONString(resultJson);
			// 向服务器申请数据
			RequestPacket request = new RequestPacket();
			request.action = getString(R.string.action_safeQuestionValid);
			request.body = jsonData;

			// The wait dialog is shown only here, bound to the task, and only when the pool
			// accepted the task; onPostExecute cancels it.
			tasksafeQuestionValid = (AsyncTasksafeQuestionValid) AsyncTaskPool
					.addTask(new AsyncTasksafeQuestionValid());
			if (tasksafeQuestionValid != null) {
				Utility.showWaitDialog(this, R.string.alert_wait, tasksafeQuestionValid);
				tasksafeQuestionValid.execute(request);
			}

		}

	}

	/**
	 * Loads the question texts: doInBackground gathers the outcome of the server call into one
	 * ResponsePacket through the handler callbacks and returns it to onPostExecute.
	 */
	class AsyncTasksettedSafeQuestions extends
			AsyncTask<RequestPacket, Void, ResponsePacket> {
		@Override
		protected ResponsePacket doInBackground(RequestPacket... args) {

			RequestPacket request = args[0];
			final ResponsePacket response = new ResponsePacket();
			TransServer server = new TransServer(
					Utility.getHttpServerHost(VerificationSecurity.this));

			server.request(request, new ResponseHandler() {

				@Override
				public void onError(Object source, RequestPacket request,
						Exception e) {
					response.Error = new ResponseError();
					// Compares exact classes, so a subclass of ServerException is reported as a
					// network error.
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
					// A non-null result from ResponseError.parseJson marks the reply as an error,
					// and the body is not kept.
					response.Error = ResponseError.parseJson(responseHtml);
					if (response.Error == null) {
						response.ResponseHTML = responseHtml;
						response.SessionId = sessionId;
						response.Result = request.clientOS;
					}
				}
			});
			return response;
		}

		@Override
		protected void onPostExecute(ResponsePacket response) {
			if (response.Error != null) {
				Utility.showToast(VerificationSecurity.this,
						response.Error.Message, Toast.LENGTH_LONG);
			} else {
				try {
					// 解析
					JSONParser jsonParser = new JSONParser();
					Object json;
					json = jsonParser.parse(response.ResponseHTML);
					JSONObject jsonO = (JSONObject) json;
					String code = jsonO.get("code").toString();
					if (code.equals(getString(R.string.Response_Code_Success))) {
						// When the "data" field is missing, all three labels stay unchanged and no
						// message is shown.
						if (jsonO.get("data") != null) {
							JSONArray array = (JSONArray) jsonO.get("data");
							if (array != null) {
								for (int i = 0; i < array.size(); i++) {
									JSONObject itemList = (JSONObject) array
											.get(i);
									// sn is compared as text, so a server value of 1 and a value
									// of "1" both reach the first label. Other sn values are
									// skipped, and a repeated sn overwrites the earlier question.
									if (itemList.get("sn").toString()
											.equals("1")) {
										txtQuestion1.setText(itemList.get(
												"question").toString());
									}
									if (itemList.get("sn").toString()
											.equals("2")) {
										txtQuestion2.setText(itemList.get(
												"question").toString());
										;
									}
									if (itemList.get("sn").toString()
											.equals("3")) {
										txtQuestion3.setText(itemList.get(
												"question").toString());
										;
									}
								}
							}

						}
					} else {
						Utility.showToast(VerificationSecurity.this,
								jsonO.get("msg").toString(), Toast.LENGTH_LONG);
					}

				} catch (ParseException e) {
					Utility.showToast(VerificationSecurity.this, R.string.error_ServerErr, Toast.LENGTH_LONG);
					e.printStackTrace();
				}
			}
			// Reached after the error, success and parse-failure branches, so on each of them the
			// dialog is cancelled and the pool gets the task back.
			Utility.cancelWaitDialog();
			AsyncTaskPool.finishTask(this);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Utility.println("AsyncTasksettedSafeQuestions Canceled");
		}
	}

	/**
	 * Sends the three answers and reports the result. On success it only shows a toast and the
	 * screen stays open, unlike the phone flow, which finishes.
	 */
	class AsyncTasksafeQuestionValid extends
			AsyncTask<RequestPacket, Void, ResponsePacket> {
		@Override
		protected ResponsePacket doInBackground(RequestPacket... args) {

			RequestPacket request = args[0];
			final ResponsePacket response = new ResponsePacket();
			TransServer server = new TransServer(
					Utility.getHttpServerHost(VerificationSecurity.this));

			server.request(request, new ResponseHandler() {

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
						response.Result = request.clientOS;
					}
				}
			});
			return response;
		}

		@Override
		protected void onPostExecute(ResponsePacket response) {
			if (response.Error != null) {
				Utility.showToast(VerificationSecurity.this,
						response.Error.Message, Toast.LENGTH_LONG);
			} else {
				try {
					// 解析
					JSONParser jsonParser = new JSONParser();
					Object json;
					json = jsonParser.parse(response.ResponseHTML);
					JSONObject jsonO = (JSONObject) json;
					String code = jsonO.get("code").toString();
					if (code.equals(getString(R.string.Response_Code_Success))) {
						// On success "data" is read as an object. Its "allright" text is split on
						// commas and only the first piece decides the outcome, so
						// "true,false,true" counts as verified and "false,true" does not.
						JSONObject dataObject = (JSONObject) jsonO.get("data");
						if (dataObject.get("allright") != null) {
							String resultString = dataObject.get("allright")
									.toString();
							String[] arrays = resultString.split(",");

							if (arrays[0].equals("true")) {
								Utility.showToast(VerificationSecurity.this,
										"验证成功，新密码将发到您的手机", Toast.LENGTH_LONG);
							} else {
								Utility.showToast(VerificationSecurity.this,
										"验证不成功！", Toast.LENGTH_LONG);
							}
						} else {
							// Duration 1 equals Toast.LENGTH_LONG, so this toast lasts as long as
							// the others.
							Utility.showToast(VerificationSecurity.this, "验证不成功！",
									1);
						}
					} else {
						Utility.showToast(VerificationSecurity.this, jsonO
								.get("msg").toString(), Toast.LENGTH_LONG);
					}

				} catch (ParseException e) {
					Utility.showToast(VerificationSecurity.this, R.string.error_ServerErr, Toast.LENGTH_LONG);
					e.printStackTrace();
				}
			}
			// Closes the dialog opened in safeQuestionValid and releases the task on each of the
			// handled paths above.
			Utility.cancelWaitDialog();
			AsyncTaskPool.finishTask(this);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Utility.println("AsyncTasksafeQuestionValid Canceled");
		}
	}
}
