/*
 * Reads a trade from the starting intent's extras and sends it to the server under the action in
 * R.string.action_wxpay_params. onCreate binds the back button, then getParameters fills a
 * TradeEntity, shows a toast and calls finish when out_trade_no is null or empty, and passes the
 * fields through pay to getPrepay. getPrepay builds the JSON body and runs AsyncTaskPrepay,
 * starting none while one is RUNNING. Its onPostExecute toasts errors, reads out_trade_no from the
 * data object on success, and ends by closing the wait dialog and returning the task to
 * AsyncTaskPool.
 */
package talvabex.QNK.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import cn.dravovia.qnk.R;

import java.util.HashMap;
import java.util.Map;

import talvabex.QNK.entity.ResponseError;
import talvabex.QNK.entity.TradeEntity;
import talvabex.QNK.trans.RequestPacket;
import talvabex.QNK.trans.ResponseHandler;
import talvabex.QNK.trans.ResponsePacket;
import talvabex.QNK.trans.ServerException;
import talvabex.QNK.trans.TransServer;
import talvabex.QNK.util.Utility;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class Pay_WXPay extends BaseActivity implements View.OnClickListener {

	private Button btnBack;

	/**
	 * Filled from the intent in getParameters.
	 */
	private TradeEntity entity;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alipay_main);
		BindView();
		getParameters();
	}

	void BindView() {
		btnBack = (Button) this.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
	}

	private void getParameters() {

		final Intent from = this.getIntent();
		entity = new TradeEntity();
		entity.out_trade_no = from.getStringExtra("out_trade_no");
		entity.body = from.getStringExtra("body");
		entity.subject = from.getStringExtra("subject");
		entity.total_fee = from.getStringExtra("total_fee");

		// A null or empty trade number gets a toast and a call to finish().
		if ((entity.out_trade_no == null) || (entity.out_trade_no.length() <= 0)) {
			Utility.showToast(this, "支付失败，参数有误！", Toast.LENGTH_LONG);
			finish();
		}

		pay(entity.out_trade_no, entity.subject, entity.body, entity.total_fee);
	}

	public void pay(final String out_trade_no, final String subject,
			final String body, final String price) {
		getPrepay(out_trade_no, subject, body, price);
	}

	@SuppressWarnings("unchecked")
	void getPrepay(final String out_trade_no, final String subject,
			final String body, final String price) {
		// While a request is in flight, another call only logs.
		if ((taskPrepay != null)
				&& taskPrepay.getStatus().equals(AsyncTask.Status.RUNNING)) {
			Utility.println("taskPrepay is busy");
		} else {
			final Map<String, String> jsonMap = new HashMap<String, String>();
			jsonMap.put("out_trade_no", out_trade_no);
			// The subject is sent under the key "detail", and the price goes under "total_fee".
			jsonMap.put("detail", subject);
			jsonMap.put("body", body);
			jsonMap.put("total_fee", price);
			// All four values become string fields of one JSON object, with key order taken from
			// the HashMap.
			final String jsonData = JSONObject.toJSONString(jsonMap);
			Utility.println(jsonData);

			final RequestPacket request = new RequestPacket();
			request.action = getString(R.string.action_wxpay_params);
			request.body = jsonData;
			request.sessionId = Utility.getTicket(this).SessionId;

			taskPrepay = (AsyncTaskPrepay) AsyncTaskPool
					.addTask(new AsyncTaskPrepay());
			// When the pool returns no task, the wait dialog is closed and nothing is sent.
			if (taskPrepay == null) {
				Utility.cancelWaitDialog();
			} else {
				taskPrepay.execute(new RequestPacket[] { request });
			}
		}
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		Utility.println("onActivityResult:" + requestCode);

	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		}
	}

	AsyncTaskPrepay taskPrepay = null;

	class AsyncTaskPrepay extends
			AsyncTask<RequestPacket, Void, ResponsePacket> {
		@Override
		protected ResponsePacket doInBackground(final RequestPacket... args) {
			final RequestPacket request = args[0];
			// The handler fills this same object, which is then handed to onPostExecute.
			final ResponsePacket response = new ResponsePacket();
			final TransServer server = new TransServer(
					Utility.getHttpServerHost(Pay_WXPay.this));
			server.request(request, new ResponseHandler() {
				@Override
				public void onError(final Object source,
						final RequestPacket request, final Exception e) {
					response.Error = new ResponseError();
					// getClass().equals matches ServerException exactly, so any subclass of it is
					// reported as a network error.
					if (e.getClass().equals(ServerException.class)) {
						response.Error.Code = R.string.error_ServerErr;
						response.Error.Message = getString(R.string.error_ServerErr);
					} else {
						response.Error.Code = R.string.error_NetWorkErr;
						response.Error.Message = getString(R.string.error_NetWorkErr);
					}
				}

				@Override
				public void onReceive(final Object source,
						final RequestPacket request, final String responseHtml,
						final String sessionId) {
					// A null from parseJson counts as success; only then are the body and session
					// id kept.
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
		protected void onPostExecute(final ResponsePacket response) {
			if (response.Error != null) {
				Utility.showToast(Pay_WXPay.this, response.Error.Message,
						Toast.LENGTH_LONG);
			} else {
				try {
					final Object responseJson = new JSONParser()
							.parse(response.ResponseHTML);
					final JSONObject result = (JSONObject) responseJson;
					if (result.get("code").toString()
							.equals(getString(R.string.Response_Code_Success))) {
						// data is read as one JSON object here, not an array; toString is called
						// on its out_trade_no value, so that key must be present.
						if (result.get("data") != null) {
							final JSONObject item = (JSONObject) result
									.get("data");
							final TradeEntity entity = new TradeEntity();
							entity.out_trade_no = item.get("out_trade_no")
									.toString();

						} else {
							Utility.showToast(Pay_WXPay.this, "没有关系缴费记录!",
									Toast.LENGTH_LONG);
						}
					} else {
						// Any other code goes to Utility.gotoError, and the response's msg field
						// is then toasted.
						Utility.gotoError(Pay_WXPay.this, result.get("code")
								.toString());
						Utility.showToast(Pay_WXPay.this, result.get("msg")
								.toString(), Toast.LENGTH_LONG);
					}
				} catch (final ParseException e) {
					// A body that does not parse is only logged, with no toast.
					e.printStackTrace();
				}
			}

			// Runs after each branch above, so the dialog closes and the task goes back to the
			// pool.
			Utility.cancelWaitDialog();
			AsyncTaskPool.finishTask(this);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Utility.println("AsyncTaskAlipayOrdert Canceled");
		}
	}

}
