/*
 * On start the screen requests the member's league record (action_member_leagueMemberGet, empty
 * body, session from the ticket) in a pooled AsyncTask behind a wait dialog. onPostExecute copies
 * the reply's data fields into the certificate views. Every field goes through text(), so a
 * missing key shows as empty. When the record has a head picture URL, it is joined to the file
 * host path and the MaskImage downloads it.
 */
package talvabex.QNK.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.dravovia.qnk.R;

import java.util.HashMap;
import java.util.Map;

import talvabex.QNK.trans.RequestPacket;
import talvabex.QNK.trans.ResponsePacket;
import talvabex.QNK.trans.TransServer;
import talvabex.QNK.util.MaskImage;
import talvabex.QNK.util.Utility;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * The member's league certificate, filled from the member record.
 */
public class Member_certificate extends BaseActivity implements View.OnClickListener {
	private Button btnBack;
	private TextView txtName;
	private TextView txtGender;
	private TextView txtCode;
	private TextView txtOrg;
	private TextView txtJoinDate;
	private MaskImage userPic;

	/**
	 * Kept so a second request is refused while the first is running.
	 */
	AsyncTaskLeagueMemberGet taskLeagueMemberGet = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.membercertificate);
		BindView();
		LeagueMemberGet();
	}

	@Override
	void BindView() {
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		txtName = (TextView) findViewById(R.id.txtName);
		txtGender = (TextView) findViewById(R.id.txtGender);
		txtCode = (TextView) findViewById(R.id.txtCode);
		txtOrg = (TextView) findViewById(R.id.txtOrg);
		txtJoinDate = (TextView) findViewById(R.id.txtJoinDate);
		userPic = (MaskImage) findViewById(R.id.userPic);
	}

	void LeagueMemberGet() {
		if (taskLeagueMemberGet != null && taskLeagueMemberGet.getStatus().equals(AsyncTask.Status.RUNNING)) {
			Utility.println("taskLeagueMemberGet is busy");
			return;
		}

		Map<String, String> jsonMap = new HashMap<String, String>();
		RequestPacket request = new RequestPacket();
		request.action = getString(R.string.action_member_leagueMemberGet);
		request.body = JSONObject.toJSONString(jsonMap);
		request.sessionId = Utility.getTicket(this).SessionId;

		taskLeagueMemberGet = (AsyncTaskLeagueMemberGet) AsyncTaskPool.addTask(new AsyncTaskLeagueMemberGet());
		Utility.showWaitDialog(this, R.string.alert_wait, taskLeagueMemberGet);
		// A null from the pool means the task was not taken; the wait dialog is closed and nothing
		// is sent.
		if (taskLeagueMemberGet == null) {
			Utility.cancelWaitDialog();
		} else {
			taskLeagueMemberGet.execute(request);
		}
	}

	/**
	 * A missing or JSON-null key gives the empty string instead of "null".
	 */
	static String text(JSONObject entity, String key) {
		return entity.get(key) != null ? entity.get(key).toString() : "";
	}

	class AsyncTaskLeagueMemberGet extends AsyncTask<RequestPacket, Void, ResponsePacket> {
		@Override
		protected ResponsePacket doInBackground(RequestPacket... args) {
			final ResponsePacket response = new ResponsePacket();
			TransServer server = new TransServer(Utility.getHttpServerHost(Member_certificate.this));
			server.request(args[0], new ResponseFiller(Member_certificate.this, response));
			return response;
		}

		@Override
		protected void onPostExecute(ResponsePacket response) {
			if (response.Error != null) {
				Utility.showToast(Member_certificate.this, response.Error.Message, Toast.LENGTH_LONG);
			} else {
				try {
					JSONObject result = (JSONObject) new JSONParser().parse(response.ResponseHTML);
					if (result.get("code").toString().equals(getString(R.string.Response_Code_Success))) {
						// data is parsed again from its text, so it may arrive either as a JSON
						// object or as a string holding one.
						JSONObject entity = (JSONObject) new JSONParser().parse(result.get("data").toString());
						txtName.setText(text(entity, "realname"));
						// Only "m" in either case shows 男; every other value, including a missing
						// gender, shows 女. Example: "M" gives 男 and "" gives 女.
						txtGender.setText(text(entity, "gender").toLowerCase().equals("m") ? "男" : "女");
						txtCode.setText(text(entity, "leagueMemberNo"));
						txtOrg.setText(text(entity, "leagueOrg"));
						txtJoinDate.setText(text(entity, "joinDate"));
						// headUrl is a path relative to the file host; with none, the picture is
						// left as the layout gives it.
						if (text(entity, "headUrl").length() > 0) {
							userPic.setUrl(Utility.getHttpServerHostFilePath(Member_certificate.this) + text(entity, "headUrl"));
							userPic.autoDownload();
						}
					} else {
						// On a non-success code the error screen is opened for that code and the
						// reply's msg is toasted.
						Utility.gotoError(Member_certificate.this, result.get("code").toString());
						Utility.showToast(Member_certificate.this, result.get("msg").toString(), Toast.LENGTH_LONG);
					}
				} catch (ParseException e) {
					Utility.showToast(Member_certificate.this, R.string.error_ServerErr, Toast.LENGTH_LONG);
					e.printStackTrace();
				}
			}
			// Closes the dialog and releases the task on every path, error or not.
			Utility.cancelWaitDialog();
			AsyncTaskPool.finishTask(this);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnBack) {
			finish();
		}
	}
}
