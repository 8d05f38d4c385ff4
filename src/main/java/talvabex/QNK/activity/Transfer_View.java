/*
 * Shows one membership transfer record. The record id arrives as the "id" intent extra, and
 * loadData posts it to the transfer-record action through AsyncTaskTransfer. onPostExecute then
 * fills the five text views with the outgoing and incoming organisation, their dates and the
 * receive result. loadData runs from onCreate and again from every onResume, and the taskTransfer
 * field keeps a second request from starting while one is RUNNING. Network work happens in
 * doInBackground, while view updates, toasts and the wait dialog stay in onPostExecute on the main
 * thread.
 */
package talvabex.QNK.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.dravovia.qnk.R;

import java.util.HashMap;
import java.util.Map;

import talvabex.QNK.entity.ResponseError;
import talvabex.QNK.entity.TransferEntity;
import talvabex.QNK.trans.RequestPacket;
import talvabex.QNK.trans.ResponseHandler;
import talvabex.QNK.trans.ResponsePacket;
import talvabex.QNK.trans.ServerException;
import talvabex.QNK.trans.TransServer;
import talvabex.QNK.util.Utility;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class Transfer_View extends BaseActivity implements View.OnClickListener {
	private Button btnBack;
	/**
	 * Request key for the record. getParameters replaces it with the intent extra, which is null
	 * when the extra is absent.
	 */
	private String id = "";
			
	private TextView txtOutOrg,txtOutDate,txtInOrg,txtInDate,txtInResult;
	/**
	 * Last task started by loadData, kept so the busy check can read its status.
	 */
	AsyncTaskTransfer taskTransfer = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.transferview);
		BindView();
		getParameters();
		loadData();
	}
	void BindView() {
		btnBack=(Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		txtOutOrg = (TextView) findViewById(R.id.txtOutOrg);
		txtOutDate = (TextView) findViewById(R.id.txtOutDate);
		txtInOrg = (TextView) findViewById(R.id.txtInOrg);
		txtInDate = (TextView) findViewById(R.id.txtInDate);
		txtInResult = (TextView) findViewById(R.id.txtInResult);
	}

	
	private void getParameters() {
		id = getIntent().getStringExtra("id");
		// A missing or empty extra shows the parameter-error toast and closes the screen.
		if (id == null || id.length() <= 0) {
			Utility.showToast(this, "参数有误!", Toast.LENGTH_LONG);
			finish();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume also follows onCreate at start-up, so if the first task is still RUNNING this
		// second call only logs.
		loadData();
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		}
	}

	private void loadData() {
		if (taskTransfer != null
				&& taskTransfer.getStatus().equals(AsyncTask.Status.RUNNING)) {
			Utility.println("taskTransfer is busy");
		} else {
			// 设置参数
			Map<String, String> jsonMap = new HashMap<String, String>();
			jsonMap.put("id", id);

			// json-simple serialises the one-key map to a JSON object, so id "42" gives
			// {"id":"42"}.
			String jsonData = JSONObject.toJSONString(jsonMap);
			Utility.println(jsonData);

			RequestPacket request = new RequestPacket();
			request.action = getString(R.string.action_member_transferRecordGet);
			request.body = jsonData;
			request.sessionId = Utility.getTicket(this).SessionId;

			// The pool may hand back null, and then neither the wait dialog nor the request is
			// started.
			taskTransfer = (AsyncTaskTransfer) AsyncTaskPool
					.addTask(new AsyncTaskTransfer());
			if (taskTransfer != null) {
				Utility.showWaitDialog(this, R.string.alert_wait, taskTransfer);
				taskTransfer.execute(request);
			}
		}
	}

	class AsyncTaskTransfer extends AsyncTask<RequestPacket, Void, ResponsePacket> {

		@Override
		protected ResponsePacket doInBackground(RequestPacket... args) {

			// Only the first packet is read; loadData passes exactly one.
			RequestPacket request = args[0];
			// Final so the anonymous handler can fill it; whatever the handler has set when
			// request returns is what onPostExecute receives.
			final ResponsePacket response = new ResponsePacket();

			TransServer server = new TransServer(
					Utility.getHttpServerHost(Transfer_View.this));
			server.request(request, new ResponseHandler() {

				@Override
				public void onError(Object source, RequestPacket request,
						Exception e) {
					response.Error = new ResponseError();
					// Exact class comparison, so a subclass of ServerException falls into the
					// network-error branch, not the server-error one.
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

					// A null from parseJson means the body carries no error, and only then are the
					// raw body and session id kept, so ResponseHTML stays unset whenever Error is
					// set.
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
				Utility.showToast(Transfer_View.this, response.Error.Message,
						Toast.LENGTH_LONG);
			} else {
				Object json = null;
				JSONParser parser = new JSONParser();
				try {
					json = parser.parse(response.ResponseHTML);
					JSONObject result = (JSONObject) json;
					// The code is compared as text against the success-code resource, so a numeric
					// or a string code with the same digits both match.
					if (result.get("code").toString()
							.equals(getString(R.string.Response_Code_Success))) {
						
						if (result.get("data") != null) {
							JSONObject item = (JSONObject) result.get("data");
							TransferEntity entity = new TransferEntity();
							// Each absent field becomes an empty string, which keeps the equals
							// calls on inResult below from meeting null.
							entity.id = item.get("id") != null ? item.get("id").toString() : "";
							entity.outOrg = item.get("outOrg")!=null?item.get("outOrg").toString() : "";
							entity.outDate=item.get("outDate")!=null?item.get("outDate").toString() : "";
							entity.inOrg=item.get("inOrg")!=null? item.get("inOrg").toString() : "";
							entity.inDate=item.get("inDate")!=null? item.get("inDate").toString() : "";
							entity.status =item.get("status")!=null? item.get("status").toString() : "";
							entity.inResult=item.get("inResult")!=null? item.get("inResult").toString() : "";
							
							txtInDate.setText(entity.inDate);
							txtInOrg.setText(entity.inOrg);
							// inResult "1" shows the accepted label and "0" the refused label;
							// anything else, including a missing value turned into "", shows
							// pending.
							txtInResult.setText(entity.inResult.equals("1")?"同意接收":entity.inResult.equals("0")?"拒绝接收":"待接收");
							txtOutDate.setText(entity.outDate);
							txtOutOrg.setText(entity.outOrg);
						}else
						{
							Utility.showToast(Transfer_View.this, "没有关系转移记录!",
									Toast.LENGTH_LONG);
						}
					} else { // 跳转到错误界面
						// The server's code is handed to the error screen and its msg is shown as
						// a toast.
						Utility.gotoError(Transfer_View.this, result.get("code")
								.toString());
						Utility.showToast(Transfer_View.this,
								result.get("msg").toString(), Toast.LENGTH_LONG);
					}

				} catch (ParseException e) {
					// A body that fails to parse is reported as a server error.
					Utility.showToast(Transfer_View.this, R.string.error_ServerErr, Toast.LENGTH_LONG);
					e.printStackTrace();

				}
			}
			// Runs after every branch above, closing the dialog opened in loadData and releasing
			// the task from the pool.
			Utility.cancelWaitDialog();
			AsyncTaskPool.finishTask(this);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Only logs; AsyncTask calls this instead of onPostExecute when the task is cancelled.
			Utility.println("AsyncTaskTransfer Canceled");
		}

	}
}
