/*
 * On start the screen asks the server for the member's bound means (action_member_validType, empty
 * body, session from the ticket) in a pooled AsyncTask while a wait dialog shows. The reply's
 * data.means list turns on the matching rows. A tap on a row starts the matching check screen,
 * passing bindType along unchanged. getValidType, the task and onClick share the row fields that
 * BindView fills, so BindView must run before the request is sent.
 */
package talvabex.QNK.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dravovia.qnk.R;

import java.util.HashMap;
import java.util.Map;

import talvabex.QNK.trans.RequestPacket;
import talvabex.QNK.trans.ResponsePacket;
import talvabex.QNK.trans.TransServer;
import talvabex.QNK.util.Utility;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * The member's choice of how to prove who they are before binding (bindType T phone, E e-mail,
 * Q security questions): only the means the member has bound are shown.
 */
public class MemberValidType extends BaseActivity implements View.OnClickListener {
	private Button btnBack;
	private LinearLayout linearSecurity;
	private LinearLayout linearLine1;
	private LinearLayout linearPhone;
	private LinearLayout linearLine2;
	private LinearLayout linearEmail;
	private TextView tvTitle;
	/**
	 * Read from the start intent in onCreate; it may be null when the starter gives none, and it
	 * is passed on to the next screen as is.
	 */
	private String bindType = "";

	/**
	 * The last task started, kept so a second request is refused while it runs.
	 */
	AsyncTaskValidType taskValidType = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.membervoildtype);
		bindType = getIntent().getStringExtra("bindType");
		BindView();
		getValidType();
	}

	@Override
	void BindView() {
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.title_membervoildtype);
		linearSecurity = (LinearLayout) findViewById(R.id.linearSecurity);
		linearSecurity.setOnClickListener(this);
		linearLine1 = (LinearLayout) findViewById(R.id.linearLine1);
		linearPhone = (LinearLayout) findViewById(R.id.linearPhone);
		linearPhone.setOnClickListener(this);
		linearLine2 = (LinearLayout) findViewById(R.id.linearLine2);
		linearEmail = (LinearLayout) findViewById(R.id.linearEmail);
		linearEmail.setOnClickListener(this);
	}

	void getValidType() {
		// Only a RUNNING task blocks; a finished or pending one lets a new request start.
		if (taskValidType != null && taskValidType.getStatus().equals(AsyncTask.Status.RUNNING)) {
			Utility.println("taskValidType is busy");
			return;
		}

		Map<String, String> jsonMap = new HashMap<String, String>();
		RequestPacket request = new RequestPacket();
		request.action = getString(R.string.action_member_validType);
		request.body = JSONObject.toJSONString(jsonMap);
		request.sessionId = Utility.getTicket(this).SessionId;

		// When the pool hands back null the task is not run, and the wait dialog opened with it is
		// closed again at once.
		taskValidType = (AsyncTaskValidType) AsyncTaskPool.addTask(new AsyncTaskValidType());
		Utility.showWaitDialog(this, R.string.alert_wait, taskValidType);
		if (taskValidType == null) {
			Utility.cancelWaitDialog();
		} else {
			taskValidType.execute(request);
		}
	}

	class AsyncTaskValidType extends AsyncTask<RequestPacket, Void, ResponsePacket> {

		@Override
		protected ResponsePacket doInBackground(RequestPacket... params) {
			final ResponsePacket back = new ResponsePacket();
			TransServer server = new TransServer(Utility.getHttpServerHost(MemberValidType.this));
			server.request(params[0], new ResponseFiller(MemberValidType.this, back));
			return back;
		}

		@Override
		protected void onPostExecute(ResponsePacket result) {
			if (result.Error != null) {
				Utility.showToast(MemberValidType.this, result.Error.Message, Toast.LENGTH_LONG);
			} else {
				try {
					JSONObject jsonresult = (JSONObject) new JSONParser().parse(result.ResponseHTML);
					// code is compared as text with the success code; any other code opens the
					// error screen for that code and toasts the reply's msg.
					if (jsonresult.get("code").toString().equals(getString(R.string.Response_Code_Success))) {
						// data and means are each parsed again from their text, which works
						// whether the server sends them as JSON values or as strings holding JSON.
						JSONObject data = (JSONObject) new JSONParser().parse(jsonresult.get("data").toString());
						JSONArray means = (JSONArray) new JSONParser().parse(data.get("means").toString());
						// Rows are only made visible here, never hidden; a repeated entry sets the
						// same rows again and an unknown letter is ignored. Example: means
						// ["T","E"] shows the phone row with its line and the e-mail row.
						for (Object object : means) {
							if (object.toString().equals("Q")) {
								linearSecurity.setVisibility(View.VISIBLE);
								linearLine1.setVisibility(View.VISIBLE);
							}
							if (object.toString().equals("T")) {
								linearPhone.setVisibility(View.VISIBLE);
								linearLine2.setVisibility(View.VISIBLE);
							}
							if (object.toString().equals("E")) {
								linearEmail.setVisibility(View.VISIBLE);
							}
						}
					} else {
						Utility.gotoError(MemberValidType.this, jsonresult.get("code").toString());
						Utility.showToast(MemberValidType.this, jsonresult.get("msg").toString(), Toast.LENGTH_LONG);
					}
				} catch (ParseException e) {
					Utility.showToast(MemberValidType.this, R.string.error_ServerErr, Toast.LENGTH_LONG);
					e.printStackTrace();
				}
			}
			// Runs on every outcome, so the dialog always closes and the pool releases the task.
			Utility.cancelWaitDialog();
			AsyncTaskPool.finishTask(this);
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		// The question check gets only bindType; phone and e-mail share UserInfo_Valid and are
		// told apart by validType T or E.
		case R.id.linearSecurity:
			intent = new Intent(this, UserSecurity_Valid.class);
			intent.putExtra("bindType", bindType);
			startActivity(intent);
			break;
		case R.id.linearPhone:
			intent = new Intent(this, UserInfo_Valid.class);
			intent.putExtra("validType", "T");
			intent.putExtra("bindType", bindType);
			startActivity(intent);
			break;
		case R.id.linearEmail:
			intent = new Intent(this, UserInfo_Valid.class);
			intent.putExtra("validType", "E");
			intent.putExtra("bindType", bindType);
			startActivity(intent);
			break;
		}
	}
}
