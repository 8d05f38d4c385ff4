/*
 * Shows a form for adding or editing a certificate record with a name, issuing organization, issue
 * time and comma-separated image paths. When the launching intent carries a non-empty "id",
 * AsyncTaskCertificateGet fetches the record, fills the form and locks it for audit status "Y" or
 * "D". Submit checks the three fields, then AsyncTaskCertificateAdd sends either an add or an
 * update request and closes the screen on a success code. Images come back from ManagerPic as
 * result 5. The shared imgurls string feeds BindPic, the submit body and the ManagerPic intent.
 */
package talvabex.QNK.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dravovia.qnk.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import talvabex.QNK.entity.CommendsEntity;
import talvabex.QNK.entity.ImagesEntity;
import talvabex.QNK.entity.ResponseError;
import talvabex.QNK.trans.RequestPacket;
import talvabex.QNK.trans.ResponseHandler;
import talvabex.QNK.trans.ResponsePacket;
import talvabex.QNK.trans.ServerException;
import talvabex.QNK.trans.TransServer;
import talvabex.QNK.util.AutoScrollViewPager;
import talvabex.QNK.util.ImageAdapter;
import talvabex.QNK.util.Utility;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class CertificatesAdd extends BaseActivity implements View.OnClickListener {

	private TextView txtIssueTime;// 获得时间
	/**
	 * Created only when date dialog 1 is built, to open the picker on the current date.
	 */
	private Calendar c = null;

	private Button btnBack;
	private EditText txtIssueOrg;
	private EditText txtName;
	private LinearLayout linearName;
	private LinearLayout linearissueOrg;
	private LinearLayout linearIssueTime;
	private LayoutInflater inflater;
	/**
	 * Holds the audit status from the fetched record; stays null for a new record, so closing the
	 * message panel then stores nothing.
	 */
	String auditStatus;
	private Button btnSubmit;

	private ImageView ivCloseMsg;
	private LinearLayout linearMsg;
	private TextView tvMsg;

	/**
	 * Non-empty only in edit mode, where it selects the update action and is sent as "id".
	 */
	private String Id = "";
	private AutoScrollViewPager vPager;
	private ImageView ivPicBg;
	public Button btnManagerPic;
	/**
	 * Comma-separated relative image paths, with the empty string meaning no images; ManagerPic's
	 * result replaces it and submit sends it as "imgUrls".
	 */
	public String imgurls = "";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.certificatesadd);
		// 绑定控件
		BindView();
		// Runs after BindView because both branches touch ivPicBg and vPager, and the fetch result
		// writes into the bound fields.
		getParameters();

	}

	@Override
	void BindView() {
		tvMsg = (TextView) this.findViewById(R.id.tvMsg);
		btnBack = (Button) this.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);

		txtIssueTime = (TextView) this.findViewById(R.id.txtIssueTime);// 颁发时间
		txtIssueOrg = (EditText) this.findViewById(R.id.txtIssueOrg);// 发证机关
		txtName = (EditText) this.findViewById(R.id.txtName);// 名称
		inflater = LayoutInflater.from(this);
		btnSubmit = (Button) this.findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(this);
		linearName = (LinearLayout) this.findViewById(R.id.linearName);
		linearName.setOnClickListener(this);
		linearissueOrg = (LinearLayout) this.findViewById(R.id.linearissueOrg);
		linearissueOrg.setOnClickListener(this);
		linearIssueTime = (LinearLayout) this
				.findViewById(R.id.linearIssueTime);
		linearIssueTime.setOnClickListener(this);

		ivCloseMsg = (ImageView) findViewById(R.id.ivCloseMsg);
		ivCloseMsg.setOnClickListener(this);

		linearMsg = (LinearLayout) findViewById(R.id.linearMsg);
		linearMsg.setOnClickListener(this);

		ivPicBg = (ImageView) this.findViewById(R.id.ivPicBg);
		btnManagerPic = (Button) findViewById(R.id.btnManagerPic);
		btnManagerPic.setOnClickListener(this);
		vPager = (AutoScrollViewPager) findViewById(R.id.vPager);
		// The image pager is paged by hand only.
		vPager.stopAutoScroll();

	}

	private void getParameters() {
		Id = getIntent().getStringExtra("id");
		// A missing or empty id means a new record, so only the default picture is shown.
		if (Id != null && Id.length() > 0) {
			loadCertificateGetData(Id);
		} else {
			ivPicBg.setVisibility(View.VISIBLE);
			vPager.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Branches on resultCode rather than requestCode: 1 and 2 copy the "value" extra into the
		// name or organization field, and 5 is the image manager's result.
		switch (resultCode) {
		case 1:
			txtName.setText(data.getStringExtra("value"));
			break;
		case 2:
			txtIssueOrg.setText(data.getStringExtra("value"));
			break;
		// If ManagerPic returns result 5 without data, the previous imgurls is kept but the pager
		// is still rebuilt from it.
		case 5:
			// 返回图片管理的图片路径
			if (data != null) {
				imgurls = data.getStringExtra("imgurls");
			}
			BindPic();
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	void BindPic() {
		List<ImagesEntity> listImages = new ArrayList<ImagesEntity>();
		// 将图片路径展示
		for (String imgPath : imgurls.split(",")) {
			if (imgPath.length() > 0)
				listImages
						.add(new ImagesEntity(Utility
								.getHttpServerHostFilePath(this) + imgPath));
		}
		Utility.println("imgurls:" + imgurls);
		vPager.setAdapter(new ImageAdapter(this, listImages));
		int count = listImages.size();

		// The raw comma-separated string is kept as the pager's tag, next to the adapter built
		// from it.
		vPager.setTag(imgurls);
		// 如果大于0则展示图片管理，并隐藏缺省图，否则相反
		if (count > 0) {
			vPager.setVisibility(View.VISIBLE);
			ivPicBg.setVisibility(View.GONE);
		} else {
			vPager.setVisibility(View.GONE);
			ivPicBg.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 1:
			// Android's managed dialogs call onCreateDialog only the first time showDialog(1) runs
			// for this activity, so later openings keep the first date and any later picks.
			c = Calendar.getInstance();
			dialog = new DatePickerDialog(CertificatesAdd.this,
					new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker dp, int year,
								int month, int dayOfMonth) {
							// DatePicker months are zero-based, hence the +1; nothing is
							// zero-padded, so month index 2 and day 7 become "3" and "7" in the
							// text.
							txtIssueTime.setText(new StringBuilder()
									.append(year).append("-")
									.append((month + 1)).append("-")
									.append(dayOfMonth));
						}
					}, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
					c.get(Calendar.DAY_OF_MONTH));
			break;
		}
		return dialog;
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	public void onClick(View v) {
		Intent it;
		switch (v.getId()) {

		case R.id.btnBack:
			this.finish();
			break;
		case R.id.btnManagerPic:
			it = new Intent(this, ManagerPic.class);
			it.putExtra("imgurls", imgurls);
			startActivityForResult(it, 5);
			break;
		case R.id.ivCloseMsg:
			linearMsg.setVisibility(View.GONE);
			// Only an approved record ("Y") saves the dismissed-tip flag, so its notice stays
			// hidden on later visits; for other statuses the X hides the panel for this screen
			// only.
			if (auditStatus != null && auditStatus.equals("Y")) {
				// 已经点X，再不出现 提示信息
				Utility.setTipCertificatesStatus(this, true);
			}
			break;
		case R.id.linearIssueTime:
			showDialog(1);// 点击颁发时间

			break;
		case R.id.btnSubmit:
			// 提交
			CertificateSave();
			break;
		}

	}

	// 数据处理
	private void CertificateSave() {
		// 验证
		if (txtName.getText().length() <= 0) {
			Utility.showToast(this, "请输入证件名称", Toast.LENGTH_LONG);
			return;
		}
		if (txtIssueOrg.getText().length() <= 0) {
			Utility.showToast(this, "请输入颁发单位", Toast.LENGTH_LONG);
			return;
		}

		// The issue time must be filled in before anything is sent.
		if (txtIssueTime.getText().length() <= 0
				|| txtIssueTime.getText().equals("点击修改")) {
			Utility.showToast(this, "请输入获得时间", Toast.LENGTH_LONG);
			return;
		}

		// While an earlier submit task is running, a second tap does nothing, so the same form
		// cannot be sent twice in parallel.
		if (taskCertificateAdd != null
				&& taskCertificateAdd.getStatus().equals(Status.RUNNING)) {
			Utility.println("taskCertificateAdd is busy");
			return;
		}

		// 请求数据

		Map<String, String> jsonMap;
		jsonMap = new HashMap<String, String>();
		jsonMap.put("name", txtName.getText().toString());
		jsonMap.put("issueOrg", txtIssueOrg.getText().toString());
		jsonMap.put("issueTime", txtIssueTime.getText().toString());
		jsonMap.put("imgUrls", imgurls != null ? imgurls : "");
		// The id is added only when editing, matching the update action chosen below.
		if (Id != null && Id.length() > 0) {
			jsonMap.put("id", Id);
		}
		// 将用户的表单生成json
		String jsonData = JSONObject.toJSONString(jsonMap);
		Utility.println(jsonData);

		RequestPacket request = new RequestPacket();
		// 修改
		if (Id != null && Id.length() > 0) {
			request.action = getString(R.string.action_member_certificateUpdate);
		} else {
			// 新增
			request.action = getString(R.string.action_member_certificateAdd);
		}
		request.body = jsonData;
		request.sessionId = Utility.getTicket(this).SessionId;

		// If the pool returns null, no request is sent and no wait dialog appears.
		taskCertificateAdd = (AsyncTaskCertificateAdd) AsyncTaskPool
				.addTask(new AsyncTaskCertificateAdd());
		if (taskCertificateAdd != null) {
			// This wait dialog is dismissed in onPostExecute on every outcome.
			Utility.showWaitDialog(this, R.string.alert_wait, taskCertificateAdd);
			taskCertificateAdd.execute(request); // 执行异步任务
		}

	}


	// 获得数据
	private void loadCertificateGetData(String id) {

		// The same busy guard as for submit, here for the fetch task; the fetch shows no wait
		// dialog.
		if (taskCertificateGet != null
				&& taskCertificateGet.getStatus().equals(Status.RUNNING)) {
			Utility.println("taskCertificateGet is busy");
			return;
		}

		Map<String, String> jsonMap;
		jsonMap = new HashMap<String, String>();
		jsonMap.put("id", id);

		String jsonData = JSONObject.toJSONString(jsonMap);
		Utility.println(jsonData);

		RequestPacket request = new RequestPacket();
		request.action = getString(R.string.action_member_certificateGet);
		request.body = jsonData;
		request.sessionId = Utility.getTicket(this).SessionId;

		taskCertificateGet = (AsyncTaskCertificateGet) AsyncTaskPool
				.addTask(new AsyncTaskCertificateGet());
		if (taskCertificateGet != null)
			taskCertificateGet.execute(request); // 执行异步任务

	}

	AsyncTaskCertificateAdd taskCertificateAdd = null;

	// 提交
	class AsyncTaskCertificateAdd extends
			AsyncTask<RequestPacket, Void, ResponsePacket> {

		@Override
		protected ResponsePacket doInBackground(final RequestPacket... args) {
			RequestPacket request = args[0];
			final ResponsePacket response = new ResponsePacket();
			TransServer server = new TransServer(
					Utility.getHttpServerHost(CertificatesAdd.this));
			server.request(request, new ResponseHandler() {

				@Override
				public void onReceive(Object source, RequestPacket request,
						String responseHtml, String sessionId) {
					// A non-null parsed error marks the reply as failed; the body and session id
					// are stored only when there is no error.
					response.Error = ResponseError.parseJson(responseHtml);
					if (response.Error == null) {
						response.ResponseHTML = responseHtml;
						response.SessionId = sessionId;
					}
				}

				@Override
				public void onError(Object source, RequestPacket request,
						Exception e) {
					response.Error = new ResponseError();
					// The exact-class comparison means a subclass of ServerException is reported
					// as a network error, not a server error.
					if (e.getClass().equals(ServerException.class)) {
						response.Error.Code = R.string.error_ServerErr;
						response.Error.Message = getString(R.string.error_ServerErr);
					} else {
						response.Error.Code = R.string.error_NetWorkErr;
						response.Error.Message = getString(R.string.error_NetWorkErr);
					}
				}

			});
			return response;
		}

		@Override
		protected void onPostExecute(ResponsePacket response) {
			// A transport or parsed error is only shown as a toast. Otherwise the JSON "code"
			// decides: the success code closes the screen, and any other code goes to
			// Utility.gotoError plus a toast of "msg".
			if (response.Error != null) {
				Utility.showToast(CertificatesAdd.this, response.Error.Message,
						Toast.LENGTH_LONG);

			} else {

				try {
					Object json = new JSONParser()
							.parse(response.ResponseHTML);
					JSONObject jsonObject = (JSONObject) json;

					if (jsonObject.get("code").toString()
							.equals(getString(R.string.Response_Code_Success))) {
						// 成功后关闭
						finish();

					} else {
						Utility.gotoError(CertificatesAdd.this,
								jsonObject.get("code").toString());
						Utility.showToast(CertificatesAdd.this, jsonObject.get("msg")
								.toString(), Toast.LENGTH_LONG);
					}

				} catch (ParseException e) {
					Utility.showToast(CertificatesAdd.this, R.string.error_ServerErr, Toast.LENGTH_LONG);
					e.printStackTrace();
				}
			}
			// These two calls run on every path through onPostExecute, so the pool entry is
			// released whether the call succeeded or not.
			Utility.cancelWaitDialog();

			AsyncTaskPool.finishTask(this);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Only logs the cancel; this method ends neither the wait dialog nor the pool entry.
			Utility.println("AsyncTaskCertificateAdd Canceled");
		}

	}

	AsyncTaskCertificateGet taskCertificateGet = null;

	// 获得
	class AsyncTaskCertificateGet extends
			AsyncTask<RequestPacket, Void, ResponsePacket> {

		@Override
		protected ResponsePacket doInBackground(final RequestPacket... args) {
			RequestPacket request = args[0];
			final ResponsePacket response = new ResponsePacket();
			TransServer server = new TransServer(
					Utility.getHttpServerHost(CertificatesAdd.this));
			server.request(request, new ResponseHandler() {

				@Override
				public void onReceive(Object source, RequestPacket request,
						String responseHtml, String sessionId) {
					response.Error = ResponseError.parseJson(responseHtml);
					if (response.Error == null) {
						response.ResponseHTML = responseHtml;
						response.SessionId = sessionId;
					}
				}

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

			});
			return response;
		}

		@Override
		protected void onPostExecute(ResponsePacket response) {
			// Error and non-success handling match the submit task; only the success branch
			// differs, filling the form instead of closing.
			if (response.Error != null) {
				Utility.showToast(CertificatesAdd.this, response.Error.Message,
						Toast.LENGTH_LONG);

			} else {

				try {
					Object json = new JSONParser()
							.parse(response.ResponseHTML);
					JSONObject jsonObject = (JSONObject) json;
					if (jsonObject.get("code").toString()
							.equals(getString(R.string.Response_Code_Success))) {
						// Each missing field in "data" becomes an empty string, so partial records
						// still load.
						if (jsonObject.get("data") != null) {
							JSONObject jsonData = (JSONObject) jsonObject.get("data");

							if (jsonData != null) {

								txtIssueOrg.setText(jsonData.get("issueOrg") != null ? jsonData.get("issueOrg").toString() : "");
								txtIssueTime.setText(jsonData.get("issueTime") != null ? jsonData.get("issueTime").toString() : "");
								txtName.setText(jsonData.get("name") != null ? jsonData.get("name").toString() : "");
								auditStatus = jsonData.get("auditStatus") != null ? jsonData.get("auditStatus").toString() : "";
								if (auditStatus != null) {
									// "Y" locks the form and hides the submit and picture buttons,
									// showing the notice unless it was dismissed before. "D" locks
									// the form the same way but always shows the notice, and other
									// statuses leave the form editable.
									if (auditStatus.equals("Y")) {
										// 已经通过，不可修改
										// 如果已经点了X，以后不再提示
										btnSubmit.setVisibility(View.GONE);
										btnManagerPic.setVisibility(View.GONE);
										txtIssueOrg.setEnabled(false);
										txtName.setEnabled(false);
										linearissueOrg.setEnabled(false);
										linearIssueTime.setEnabled(false);

										if (Utility.getTipCertificatesStatus(CertificatesAdd.this)) {
											linearMsg.setVisibility(View.GONE);
										} else {
											linearMsg.setVisibility(View.VISIBLE);
										}

									} else if (auditStatus.equals("D")) {
										btnSubmit.setVisibility(View.GONE);
										btnManagerPic.setVisibility(View.GONE);
										linearMsg.setVisibility(View.VISIBLE);
										txtIssueOrg.setEnabled(false);
										txtName.setEnabled(false);
										linearissueOrg.setEnabled(false);
										linearIssueTime.setEnabled(false);
									}
									// CommendsEntity is used here only to turn the status code
									// into display text for tvMsg.
									CommendsEntity commendEntity = new CommendsEntity();
									commendEntity.auditStatus = auditStatus;
									tvMsg.setText("当前状态为："
											+ commendEntity.getStatusText());
								}
								// A non-empty "imgUrls" replaces imgurls and rebuilds the pager.
								// Otherwise imgurls keeps its earlier value and only the default
								// picture shows.
								if (jsonData.get("imgUrls") != null
										&& jsonData.get("imgUrls").toString()
												.length() > 0) {
									vPager.setVisibility(View.VISIBLE);
									ivPicBg.setVisibility(View.GONE);
									imgurls = jsonData.get("imgUrls")
											.toString();
									BindPic();
								} else {
									vPager.setVisibility(View.GONE);
									ivPicBg.setVisibility(View.VISIBLE);
								}
							}

						}
					} else {
						Utility.gotoError(CertificatesAdd.this,
								jsonObject.get("code").toString());
						Utility.showToast(CertificatesAdd.this, jsonObject.get("msg")
								.toString(), Toast.LENGTH_LONG);
					}

				} catch (ParseException e) {
					Utility.showToast(CertificatesAdd.this, R.string.error_ServerErr, Toast.LENGTH_LONG);
					e.printStackTrace();
				}
			}
			Utility.cancelWaitDialog();

			AsyncTaskPool.finishTask(this);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Utility.println("AsyncTaskCertificateGet Canceled");
		}

	}

}
