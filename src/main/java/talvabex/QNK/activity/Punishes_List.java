/*
 * Shows the signed-in member's punishment records in a pull-to-refresh list. The add button opens
 * PunishesAdd empty, and tapping a row opens it with that record's id. loadData builds a request
 * that carries the session ticket and runs it through AsyncTaskPunishes, which fetches on a
 * background thread. Its onPostExecute turns the reply's data array into PunishesEntity objects
 * and hands them to bindData. punishesList is the one list shared by the activity and
 * PunishesAdapter, so clearing or refilling it changes what the adapter shows. isRefresh marks a
 * pull in progress until a reply, good or bad, ends it.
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

import talvabex.QNK.entity.PunishesEntity;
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

public class Punishes_List extends BaseActivity implements View.OnClickListener {
	private Button btnBack;
	private Button btnAdd;

	private XListView list;
	private PunishesAdapter punishesAdapter;
	private ArrayList<PunishesEntity> punishesList = new ArrayList<PunishesEntity>();

	// 当前加载的分页
	private int pageIndex = 1;
	// 每页显示的项目数量
	private static final int PAGE_SIZE = 20;

	/**
	 * Set only by onRefresh; whichever of bindData or onPostExecute runs first clears it and stops
	 * the pull indicators, so the later check finds it false.
	 */
	private boolean isRefresh = false;

	private LayersLayout layersLayout;
	
	/**
	 * The one fetch in flight; loadData checks its status so overlapping calls do not start a
	 * second request.
	 */
	AsyncTaskPunishes taskPunishes = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.punishes_list);

		BindView();
		// onResume also calls loadData right after this, so on first launch the second call finds
		// this task already running and only logs.
		loadData();
	}

	@Override
	void BindView() {
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);

		btnAdd = (Button) findViewById(R.id.btnAdd);
		btnAdd.setOnClickListener(this);

		list = (XListView) findViewById(R.id.main_item_list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// ListView positions count header and footer rows, so the last position is the
				// footer that loads more; other positions subtract the header count to get an
				// adapter index, e.g. with one header, position 1 is item 0.
				if (position < list.getCount() - 1) {
					PunishesEntity delGrp = (PunishesEntity) punishesAdapter
							.getItem(position - list.getHeaderViewsCount());

					// 单独页面显示
					Intent intent = new Intent(Punishes_List.this,
							PunishesAdd.class);
					// The detail screen receives the record id as a String extra under "id".
					intent.putExtra("id", delGrp.id);

					startActivity(intent);
				} else {
					// 点击了“加载更多”
					loadData();
				}
			}
		});

		// An adapter with a null list counts as empty and lets the list attach before any data;
		// bindData installs the real adapter on the first reply.
		list.setAdapter(new PunishesAdapter(null));
		list.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				Date nowTime = new Date();
				if (list.getVisibility() == View.VISIBLE) {
					// Once bindData has given the adapter punishesList, clearing it here empties
					// the adapter too, so the old rows vanish while new ones load.
					punishesList.clear();
					if (punishesAdapter != null) {
						punishesAdapter.notifyDataSetChanged();
					}
					list.setPullLoadEnable(true);
					pageIndex = 1;
					// Set before loadData so the reply's handler stops the pull indicator; if a
					// fetch is already running, loadData only logs and that running task's reply
					// ends the pull.
					isRefresh = true;
					loadData();
					list.setRefreshTime(nowTime.toLocaleString());
				}

			}

			@Override
			public void onLoadMore() {
			}
		});

		// 设置不显示上拉加载
		list.setPullLoadEnable(false);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads every time the screen returns, so records added or changed in PunishesAdd show
		// up after coming back.
		loadData();
	}

	// 控制窗口
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.btnAdd:
			Intent intent = new Intent(this, PunishesAdd.class);
			startActivity(intent);
			break;
		case R.id.linearSelect:
			intent = new Intent(this, UserInfo_EditName.class);
			startActivity(intent);
			break;
		}
	}

	/**
	 * 将数据绑定到列表
	 * 
	 * @param sList
	 */
	private void bindData(ArrayList<PunishesEntity> sList) {
		Utility.cancelWaitDialog();
		list.setVisibility(View.VISIBLE);
		// Copies the fresh rows into the shared list rather than keeping sList, so the adapter
		// always points at punishesList and a later clear in onRefresh affects it.
		punishesList.clear();
		punishesList.addAll(sList);
		if (isRefresh) {
			isRefresh = false;
			list.stopRefresh();
			list.stopLoadMore();
		}

		// 填充适配器
		if (punishesAdapter == null) {
			// Created once with punishesList itself; later replies pass the same list to reload,
			// so notifyDataSetChanged is all that is needed to redraw.
			punishesAdapter = new PunishesAdapter(punishesList);
			this.list.setAdapter(punishesAdapter);
		} else {
			punishesAdapter.reload(punishesList);
			punishesAdapter.notifyDataSetChanged();

		}

		// 设置不显示上拉加载
		list.setPullLoadEnable(false);
	}

	/**
	 * 加载数据
	 */
	private void loadData() {
		// Only a RUNNING task blocks a new load; a pending or finished task is replaced.
		if (taskPunishes != null
				&& taskPunishes.getStatus().equals(AsyncTask.Status.RUNNING)) {
			Utility.println("taskPunishes is busy");
		} else {

			// 转网络请求
			Map<String, String> contentMap = new HashMap<String, String>();
			// The map is empty, so the body is just {}; only the action and the session id
			// identify the request.
			String strContent = JSONObject.toJSONString(contentMap);
			Utility.println(strContent);

			RequestPacket request = new RequestPacket();
			request.action = getString(R.string.action_member_punishes);
			request.body = strContent;
			request.sessionId = Utility.getTicket(this).SessionId;

			// When AsyncTaskPool.addTask gives back null, no wait dialog is shown and no request
			// is sent.
			taskPunishes = (AsyncTaskPunishes) AsyncTaskPool
					.addTask(new AsyncTaskPunishes());
			if (taskPunishes != null) {
				// The dialog is tied to the task; bindData and onPostExecute both close it.
				Utility.showWaitDialog(this, R.string.alert_wait, taskPunishes);
				taskPunishes.execute(request);
			}
		}
	}

	class AsyncTaskPunishes extends AsyncTask<RequestPacket, Void, ResponsePacket> {
		@Override
		protected ResponsePacket doInBackground(RequestPacket... params) {
			RequestPacket request = params[0];
			final ResponsePacket response = new ResponsePacket();

			TransServer server = new TransServer(
					Utility.getHttpServerHost(Punishes_List.this));
			// The packet these callbacks fill is returned as soon as request returns, so
			// onPostExecute sees whatever Error or ResponseHTML they set by then.
			server.request(request, new ResponseHandler() {
				@Override
				public void onError(Object sender, RequestPacket request,
						Exception exception) {
					// 如果不成功，则提示出相应的错误
					response.Error = new ResponseError();

					// Because the class is compared exactly, any subclass of ServerException is
					// reported as a network error.
					if (exception.getClass().equals(ServerException.class)) {
						// 这说明是服务器端定义的错误
						response.Error.Code = R.string.error_ServerErr;
						response.Error.Message = getString(R.string.error_ServerErr);
					} else {
						response.Error.Code = R.string.error_NetWorkErr;
						response.Error.Message = getString(R.string.error_NetWorkErr);
					}
				}

				@Override
				public void onReceive(Object sender, RequestPacket request,
						String responseHtml, String sessionId) {
					// A reply that ResponseError.parseJson reads as an error keeps only that
					// error; the body and session id are stored only when it returns null.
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
			// Transport and server errors end here with a toast; the pull indicator and dialog are
			// still cleared below.
			if (response.Error != null) {
				Utility.showToast(Punishes_List.this, response.Error.Message,
						Toast.LENGTH_LONG);
			} else {
				Object obj;
				try {
					JSONParser parser = new JSONParser();
					obj = parser.parse(response.ResponseHTML);
					JSONObject jsonObj = (JSONObject) obj;
					// The code is compared as text with the success string resource, so a JSON
					// number and a JSON string match alike when their text is equal.
					if (jsonObj.get("code").toString()
							.equals(getString(R.string.Response_Code_Success))) {
						// ”请求成功“
						if (jsonObj.get("data") != null) {
							// A success reply with no data key skips bindData, leaving the current
							// rows in place; the cleanup below still closes the dialog.
							JSONArray array = (JSONArray) jsonObj.get("data");
							ArrayList<PunishesEntity> list = new ArrayList<PunishesEntity>();

							if (array != null) {
								for (int i = 0; i < array.size(); i++) {
									JSONObject itemJson = null;
									itemJson = (JSONObject) array.get(i);

									PunishesEntity item = new PunishesEntity();
									// Each missing field becomes an empty string, so the adapter
									// never sets null text; present values, numbers included, are
									// kept through toString.
									item.id = itemJson.get("id") != null ? itemJson
											.get("id").toString() : "";
									item.grade = itemJson.get("grade") != null ? itemJson
											.get("grade").toString() : "";
									item.gradeText = itemJson.get("gradeText") != null ? itemJson
											.get("gradeText").toString() : "";
									item.org = itemJson.get("org") != null ? itemJson
											.get("org").toString() : "";
									item.content = itemJson.get("content") != null ? itemJson
											.get("content").toString() : "";
									item.contentText = itemJson.get("contentText") != null ? itemJson
											.get("contentText").toString() : "";
									item.punishTime = itemJson.get("punishTime") != null ? itemJson
											.get("punishTime").toString() : "";
									item.auditStatus = itemJson.get("auditStatus") != null ? itemJson
											.get("auditStatus").toString() : "";

									list.add(item);
								}
							}
							// 显示数据
							bindData(list);
						}
					} else {
						// A non-success code is passed to Utility.gotoError, and then the reply's
						// msg is shown as a toast.
						Utility.gotoError(Punishes_List.this, jsonObj.get(
								"code").toString());
						Utility.showToast(Punishes_List.this,
								jsonObj.get("msg").toString(), Toast.LENGTH_LONG);
					}

				} catch (ParseException e) {
					// A body that is not valid JSON is reported as a server error.
					Utility.showToast(Punishes_List.this, R.string.error_ServerErr, Toast.LENGTH_LONG);
					e.printStackTrace();
				}
			}

			// A failed or unreadable reply also ends a pull, so its indicator stops.
			if (isRefresh) {
				isRefresh = false;
				list.stopRefresh();
				list.stopLoadMore();
			}
			// Always reached, so the wait dialog closes and the task leaves AsyncTaskPool whatever
			// the outcome.
			Utility.cancelWaitDialog();
			AsyncTaskPool.finishTask(this);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Utility.println("AsyncTaskPunishes Canceled");
		}
	}

	/**
	 * Holds a list reference without copying it; reload, addItem, removeItem and clear all act on
	 * whatever list it was last given.
	 */
	public class PunishesAdapter extends BaseAdapter {
		private ArrayList<PunishesEntity> list;
		BitmapDrawable iconReaded = null;
		BitmapDrawable iconNew = null;

		private int currentPosition = 0;

		public int getCurrentPosition() {
			return currentPosition;
		}

		public void setCurrentPosition(int currentPosition) {
			this.currentPosition = currentPosition;
		}

		private LayoutInflater inflater = getLayoutInflater();

		public PunishesAdapter(ArrayList<PunishesEntity> sList) {
			this.list = sList;
		}

		@Override
		public int getCount() {
			// A null list, as in the adapter installed by BindView, counts as empty.
			return list == null ? 0 : list.size();
		}

		@Override
		public Object getItem(int position) {
			// Positions at or past the end give null instead of throwing.
			return position < list.size() ? list.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public void reload(ArrayList<PunishesEntity> list) {
			this.list = list;
		}

		public void addItem(PunishesEntity bean) {
			this.list.add(bean);
		}

		public void removeItem(int position) {
			this.list.remove(position);
		}

		public ArrayList<PunishesEntity> getAllItem() {
			return this.list;
		}

		public void clear() {
			this.list.clear();
		}

		private class ViewHolder {
			TextView txtContent;
			TextView txtCommendTime;
			TextView txtOrg;
			TextView txtGrade;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder;
			PunishesEntity bean = list.get(position);

			// Rows are inflated once and then recycled; the ViewHolder kept in the tag spares
			// repeated findViewById calls.
			if (view == null) {
				view = inflater.inflate(R.layout.punishes_item, null);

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

			holder.txtContent.setText(bean.contentText);
			holder.txtCommendTime.setText(bean.punishTime);
			holder.txtOrg.setText(bean.org);
			// The grade view shows getStatusText(), not the grade or gradeText fields.
			holder.txtGrade.setText(bean.getStatusText());

			return view;
		}
	}
}
