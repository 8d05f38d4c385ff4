/*
 * Shows the member's certificates fetched from the server and lets the user open one, or add a new
 * one, in CertificatesAdd. loadData runs from onCreate, onResume and pull-to-refresh. It builds a
 * request with an empty JSON body and the session id, registers an AsyncTaskCertificates with
 * AsyncTaskPool and executes it. The task makes the network call in the background, then on the UI
 * thread parses the reply into entities and hands them to bindData. bindData copies them into
 * certificatesList, the list the adapter holds. isRefresh is set by a pull and cleared by
 * whichever of bindData or onPostExecute handles the reply.
 */
package talvabex.QNK.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.dravovia.qnk.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import talvabex.QNK.entity.CertificatesEntity;
import talvabex.QNK.entity.ResponseError;
import talvabex.QNK.trans.RequestPacket;
import talvabex.QNK.trans.ResponseHandler;
import talvabex.QNK.trans.ResponsePacket;
import talvabex.QNK.trans.ServerException;
import talvabex.QNK.trans.TransServer;
import talvabex.QNK.util.LayersLayout;
import talvabex.QNK.util.Utility;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class Certificates_List extends BaseActivity implements View.OnClickListener {
	private Button btnBack, btnAdd;
	/**
	 * Pull-to-refresh list whose last row the click handler treats as a footer that reloads.
	 */
	private XListView list;
	private LayersLayout layersLayout;
	private static final int PAGE_SIZE = 20;
	private CertificatesAdapter certificatesAdapter;
	/**
	 * One list instance for the activity's life; bindData refills it in place, so the adapter's
	 * reference to it stays valid.
	 */
	private ArrayList<CertificatesEntity> certificatesList = new ArrayList<CertificatesEntity>();
	/**
	 * True only from a pull-to-refresh until its reply is handled; while true, the refresh and
	 * load-more indicators are stopped when the reply arrives.
	 */
	private boolean isRefresh = false;
	private int pageIndex = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.certificates_list);
		BindView();
		// onResume runs right after onCreate; its loadData call is dropped by the busy check while
		// this first task is still running.
		loadData();
	}

	@Override
	void BindView() {
		btnAdd = (Button) findViewById(R.id.btnAdd);
		btnAdd.setOnClickListener(this);
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);

		list = (XListView) findViewById(R.id.main_item_list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView,
					int position, long id) {
				// getCount includes header and footer rows, so the last position is the footer and
				// reloads instead. With one header, position 1 maps to adapter item 0.
				if (position < list.getCount() - 1) {
					CertificatesEntity item = (CertificatesEntity) certificatesAdapter
							.getItem(position - list.getHeaderViewsCount());
					Intent intent = new Intent(Certificates_List.this,
							CertificatesAdd.class);
					intent.putExtra("id", item.id);
					startActivity(intent);
				} else {
					loadData();
				}
			}
		});
		// Placeholder adapter over a null list; getCount returns 0, so the list stays empty until
		// bindData installs the real adapter.
		list.setAdapter(new CertificatesAdapter(null));
		list.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {

				Date date = new Date();
				// Pulls are handled only once the list is visible, which bindData makes it on a
				// load.
				if (list.getVisibility() == View.VISIBLE) {

					// Emptying the shared list and notifying clears the rows at once; the reply
					// refills them.
					certificatesList.clear();
					if (certificatesAdapter != null) {
						certificatesAdapter.notifyDataSetChanged();
					}
					list.setPullLoadEnable(true);
					pageIndex = 0;
					isRefresh = true;
					loadData();

					// The refresh time shown is when the request started, not when it finished.
					list.setRefreshTime(date.toLocaleString());
				}

			}

			@Override
			public void onLoadMore() {

			}
		});
		// Load-more stays off at start; bindData turns it off again after every load.
		list.setPullLoadEnable(false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads each time the activity returns to the front, for example after CertificatesAdd
		// closes, so new or edited entries appear.
		loadData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.btnAdd:
			Intent intent = new Intent(this, CertificatesAdd.class);
			startActivity(intent);
			break;
		case R.id.linearSelect:
			Intent intent2 = new Intent(this, UserInfo_EditName.class);
			startActivity(intent2);
			break;
		}
	}

	/**
	 * Runs on the UI thread from onPostExecute. It replaces the shown entries with sList, so an
	 * empty sList leaves an empty list.
	 */
	private void bindData(ArrayList<CertificatesEntity> sList) {
		Utility.cancelWaitDialog();
		list.setVisibility(View.VISIBLE);

		certificatesList.clear();
		certificatesList.addAll(sList);

		if (isRefresh) {
			isRefresh = false;
			list.stopRefresh();
			list.stopLoadMore();
		}

		if (certificatesAdapter == null) {
			// The adapter holds certificatesList itself, so later changes to it show after
			// notifyDataSetChanged.
			certificatesAdapter = new CertificatesAdapter(certificatesList);
			list.setAdapter(certificatesAdapter);
		} else {
			// reload is handed the same list instance the adapter already holds;
			// notifyDataSetChanged is what redraws.
			certificatesAdapter.reload(certificatesList);
			certificatesAdapter.notifyDataSetChanged();
		}

		list.setPullLoadEnable(false);
	}

	/**
	 * The last task started; loadData checks it so that two requests never run together.
	 */
	AsyncTaskCertificates taskCertificates = null;

	private void loadData() {
		// Only a RUNNING task blocks, and execute sets that status at once. A finished task lets a
		// new request start.
		if (taskCertificates != null
				&& taskCertificates.getStatus().equals(AsyncTask.Status.RUNNING)) {
			Utility.println("taskCertificates is busy");
			return;
		} else {
			// An empty map serialises to "{}", so the request carries no parameters.
			Map<String, String> jsonMap = new HashMap<String, String>();
			String jsonData = JSONObject.toJSONString(jsonMap);
			Utility.println(jsonData);
			RequestPacket request = new RequestPacket();
			request.action = getString(R.string.action_member_certificates);
			request.body = jsonData;
			request.sessionId = Utility.getTicket(this).SessionId;
			// If addTask returns null, no wait dialog is shown and no request is sent.
			taskCertificates = (AsyncTaskCertificates) AsyncTaskPool
					.addTask(new AsyncTaskCertificates());
			if (taskCertificates != null) {
				Utility.showWaitDialog(this, R.string.alert_wait, taskCertificates);
				taskCertificates.execute(request);
			}
		}
	}

	class AsyncTaskCertificates extends AsyncTask<RequestPacket, Void, ResponsePacket> {
		@Override
		protected ResponsePacket doInBackground(RequestPacket... args) {
			RequestPacket request = args[0];
			// Final so the anonymous handler can fill it; it is returned once server.request
			// returns.
			final ResponsePacket response = new ResponsePacket();
			TransServer server = new TransServer(
					Utility.getHttpServerHost(Certificates_List.this));
			server.request(request, new ResponseHandler() {
				@Override
				public void onError(Object source, RequestPacket request,
						Exception e) {
					response.Error = new ResponseError();
					// Exact class match, so a subclass of ServerException is reported as a network
					// error.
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
					// A non-null parse means the body carries an error; body and session are kept
					// only when it is null.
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

			// On an error only a toast is shown; the previously shown entries stay.
			if (response.Error != null) {
				Utility.showToast(Certificates_List.this,
						response.Error.Message, Toast.LENGTH_LONG);
			} else {
				Object responseJson;
				try {
					responseJson = new JSONParser()
							.parse(response.ResponseHTML);
					JSONObject result = (JSONObject) responseJson;
					if (result.get("code").toString()
							.equals(getString(R.string.Response_Code_Success))) {
						// With no data key, bindData is not called and the shown list is
						// unchanged.
						if (result.get("data") != null) {
							JSONArray array = (JSONArray) result.get("data");
							ArrayList<CertificatesEntity> items = new ArrayList<CertificatesEntity>();
							if (array != null) {
								// Every field is read with toString, so a numeric id such as 12
								// becomes "12".
								for (int i = 0; i < array.size(); i++) {
									JSONObject itemList = (JSONObject) array
											.get(i);
									CertificatesEntity entity = new CertificatesEntity();
									entity.id = itemList.get("id").toString();
									entity.name = itemList.get("name")
											.toString();
									entity.issueOrg = itemList.get("issueOrg")
											.toString();
									entity.issueTime = itemList.get("issueTime")
											.toString();
									entity.auditStatus = itemList.get(
											"auditStatus").toString();
									items.add(entity);
								}
							}
							bindData(items);
						}
					} else {
						// Any other code goes to gotoError with that code, then the server's msg
						// is shown.
						Utility.gotoError(Certificates_List.this, result.get(
								"code").toString());
						Utility.showToast(Certificates_List.this,
								result.get("msg").toString(), Toast.LENGTH_LONG);
					}
				} catch (ParseException e) {
					Utility.showToast(Certificates_List.this, R.string.error_ServerErr, Toast.LENGTH_LONG);
					// An unparsable reply is logged and shown as a server error.
					e.printStackTrace();
				}
			}
			// A failed or unreadable reply also ends a pull, so its indicator stops.
			if (isRefresh) {
				isRefresh = false;
				list.stopRefresh();
				list.stopLoadMore();
			}
			// Reached on every non-cancelled path, so the dialog always closes and the task is
			// returned to the pool.
			Utility.cancelWaitDialog();
			AsyncTaskPool.finishTask(this);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// A cancelled task skips onPostExecute, so only this log runs.
			Utility.println("AsyncTaskCertificates Canceled");
		}
	}

	/**
	 * Adapter
	 * 
	 */
	public class CertificatesAdapter extends BaseAdapter {
		BitmapDrawable iconReaded = null;
		BitmapDrawable iconNew = null;
		/**
		 * Only stored and returned by its own accessors here.
		 */
		private int currentPosition = 0;
		private LayoutInflater inflater = getLayoutInflater();
		/**
		 * Null for the placeholder adapter; only getCount guards against that.
		 */
		private ArrayList<CertificatesEntity> list;

		public int getCurrentPosition() {
			return currentPosition;
		}

		public void setCurrentPosition(int currentPosition) {
			this.currentPosition = currentPosition;
		}

		public CertificatesAdapter(ArrayList<CertificatesEntity> data) {
			this.list = data;
		}

		@Override
		public int getCount() {
			return list == null ? 0 : list.size();// 返回数组的长度
		}

		@Override
		public Object getItem(int position) {
			// Positions past the end give null rather than throwing; with 3 items, getItem(3) is
			// null.
			return position < list.size() ? list.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public void reload(ArrayList<CertificatesEntity> list) {
			// Swaps the held reference only; the caller must call notifyDataSetChanged.
			this.list = list;
		}

		public void addItem(CertificatesEntity item) {
			this.list.add(item);
		}

		public void removeItem(int position) {
			this.list.remove(position);
		}

		public ArrayList<CertificatesEntity> getAllItem() {
			return this.list;
		}

		public void clear() {
			this.list.clear();
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			CertificatesEntity item = list.get(position);
			ViewHolder holder;
			// Views are inflated and looked up once per recycled row; the holder stored in the tag
			// lets later calls only rebind text.
			if (view == null) {
				view = inflater.inflate(R.layout.certificates_item, null);
				holder = new ViewHolder();
				holder.txtContent = (TextView) view
						.findViewById(R.id.txtContent);
				holder.txtCommendTime = (TextView) view
						.findViewById(R.id.txtCommendTime);
				holder.txtOrg = (TextView) view.findViewById(R.id.txtOrg);
				holder.txtGrade = (TextView) view.findViewById(R.id.txtGrade);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			holder.txtContent.setText(item.name);
			holder.txtCommendTime.setText(item.issueTime);
			holder.txtOrg.setText(item.issueOrg);
			holder.txtGrade.setText(item.getStatusText());
			return view;
		}

		private class ViewHolder {
			TextView txtCommendTime;
			TextView txtContent;
			TextView txtOrg, txtGrade;
		}
	}
}
