/*
 * Requests transfer records from the server on a background task, parses the JSON reply into
 * TransferEntity items and shows them in a list with a back button. loadData builds the request
 * from the Transfertab.Status flag and the session id, then hands an AsyncTaskTransfer to
 * AsyncTaskPool. The task's onPostExecute parses the reply and calls bindData, which fills
 * transferList, the same list the TransferAdapter holds. Tapping a record reads its item but
 * starts nothing, while tapping the last position reloads. Loads start on create and on every
 * resume, and a RUNNING task blocks a new one.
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

import talvabex.QNK.entity.ResponseError;
import talvabex.QNK.entity.TransferEntity;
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

public class Transfer_List1 extends BaseActivity implements View.OnClickListener {
	/**
	 * Bound in BindView with this activity as its listener, so a tap reaches onClick and finishes
	 * the screen.
	 */
	private Button btnBack;// 返回
	private XListView list;// 转移记录列表控件
	private TransferAdapter transferAdapter;// 转移记录适配器
	/**
	 * After the first bindData, the adapter holds this same object, so clearing it on refresh also
	 * empties the list's data.
	 */
	private ArrayList<TransferEntity> transferList = new ArrayList<TransferEntity>();// 转移记录列表
	/**
	 * Set by a pull-to-refresh and cleared by bindData or onPostExecute, whichever checks it
	 * first.
	 */
	private boolean isRefresh = false;// 是否刷新
	/**
	 * Last task from AsyncTaskPool; loadData skips a new request while this one is RUNNING.
	 */
	AsyncTaskTransfer taskTransfer = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transferlist);
		BindView();
		loadData();
	}

	@Override
	void BindView() {
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		

		list = (XListView) findViewById(R.id.main_item_list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The last position reloads. Other rows fetch their item, offset by the header
				// count, and then do nothing with it.
				if (position < list.getCount() - 1) {// 不是最后一个
					TransferEntity item = (TransferEntity) transferAdapter
							.getItem(position - list.getHeaderViewsCount());
				} else {

					loadData();// 重新加载数据
				}
			}
		});
		// Backed by null, so the list shows zero rows until bindData installs transferAdapter.
		list.setAdapter(new TransferAdapter(null));
		list.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				// 获取最新数据
				Date date = new Date();
				// Pulls are ignored while the list is not visible.
				if (list.getVisibility() == View.VISIBLE) {
					transferList.clear();
					if (transferAdapter != null) {
						transferAdapter.notifyDataSetChanged();
					}
					list.setPullLoadEnable(true);
					isRefresh = true;// 正在刷新标识

					loadData();// 加载转移记录数据
					list.setRefreshTime(date.toLocaleString());
				}
			}

			@Override
			public void onLoadMore() {
			}
		});
		// Only load-more is disabled here; pull-to-refresh is not turned off.
		list.setPullLoadEnable(false);// 不显示加载更多

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Also runs right after onCreate; if the task started there is still RUNNING, this call
		// only logs. Later resumes reload the records.
		loadData();
	}

	@Override
	public void onClick(View v) {
		// Other ids fall to default and are ignored.
		switch (v.getId()) {
		case R.id.btnBack:// 返回按钮
			finish();
			break;
			

		case R.id.linearSelect:
			Intent intent2 = new Intent(this,
					UserInfo_EditName.class);
			startActivity(intent2);
			break;
		default:
			break;
		}
	}

	/*
	 * 转移记录数据绑定
	 * 
	 * @param sList 转移记录数据
	 */
	private void bindData(ArrayList<TransferEntity> sList) {
		Utility.cancelWaitDialog();// 停止等待动画
		list.setVisibility(View.VISIBLE);// 显示列表控件
		transferList.clear();
		transferList.addAll(sList);// 更新转移记录列表数据

		// Clearing the flag here makes the matching check in onPostExecute skip the second stop.
		if (isRefresh) {// 下拉刷新
			isRefresh = false;
			list.stopRefresh();
			list.stopLoadMore();
		}
		if (transferAdapter == null)// 转移记录适配器为空
		{
			transferAdapter = new TransferAdapter(transferList);
			list.setAdapter(transferAdapter);// 重新给列表设置数据
		} else {
			// The adapter already holds transferList, so the redraw is what shows the new rows.
			transferAdapter.reload(transferList);
			transferAdapter.notifyDataSetChanged();
		}

		list.setPullLoadEnable(false);// 不启动上拉刷新
	}

	/*
	 * 加载关系转移记录
	 */
	private void loadData() {
		if (taskTransfer != null
				&& taskTransfer.getStatus().equals(AsyncTask.Status.RUNNING))
			Utility.println("taskTransfer is busy");
		else {
			Map<String, String> jsonMap = new HashMap<String, String>();
			// Boolean.toString gives "true" or "false", so the body is for example
			// {"status":"false"}.
			jsonMap.put("status", Transfertab.Status.toString());
			String jsonData = JSONObject.toJSONString(jsonMap);

			RequestPacket request = new RequestPacket();
			request.action = getString(R.string.action_member_transferRecords);// request
																			// transfer
																			// records
			request.body = jsonData;// 请求参数
			// getTicket's result is dereferenced directly, so a ticket must exist before loading.
			request.sessionId = Utility.getTicket(this).SessionId;// 请求会话id

			// When the pool returns null, no wait dialog is shown and nothing is sent.
			taskTransfer = (AsyncTaskTransfer) AsyncTaskPool
					.addTask(new AsyncTaskTransfer());
			if (taskTransfer != null) {
				Utility.showWaitDialog(this, R.string.alert_wait, taskTransfer);
				taskTransfer.execute(new RequestPacket[] { request });
			}
		}
	}

	/*
	 * 请求后台数据异步线程
	 */
	class AsyncTaskTransfer extends
			AsyncTask<RequestPacket, Void, ResponsePacket> {
		@Override
		protected ResponsePacket doInBackground(RequestPacket... args) {
			// Only what the handler has written by the time server.request returns reaches
			// onPostExecute.
			RequestPacket request = args[0];
			// 返回对象
			final ResponsePacket response = new ResponsePacket();
			TransServer server = new TransServer(Utility
					.getHttpServerHost(Transfer_List1.this));// 连接服务器
			server.request(request, new ResponseHandler() {
				@Override
				public void onError(Object source, RequestPacket request,
						Exception err) {
					response.Error = new ResponseError();
					// Only the exact class ServerException counts as a server error; subclasses
					// and all other exceptions are reported as network errors.
					if (err.getClass().equals(ServerException.class)) {

						response.Error.Code = R.string.error_ServerErr;
						response.Error.Message = Transfer_List1.this
								.getString(R.string.error_ServerErr);
					} else {
						response.Error.Code = R.string.error_NetWorkErr;
						response.Error.Message = Transfer_List1.this
								.getString(R.string.error_NetWorkErr);
					}
				}

				@Override
				public void onReceive(Object source, RequestPacket request,
						String htmlText, String newSessionId) {
					// The reply text and new session id are kept only when parseJson finds no
					// error in them.
					response.Error = ResponseError.parseJson(htmlText);
					if (response.Error == null)// 没出错
					{
						response.ResponseHTML = htmlText;
						response.SessionId = newSessionId;
					}
				}
			});
			return response;
		}

		@Override
		protected void onPostExecute(ResponsePacket response) {
			if (response.Error != null)// 错误提示
			{
				Utility.showToast(Transfer_List1.this, response.Error.Message, Toast.LENGTH_LONG);
			} else {
				JSONParser parser = new JSONParser();
				Object obj;
				try {
					obj = parser.parse(response.ResponseHTML);
					org.json.simple.JSONObject jsonObject = (org.json.simple.JSONObject) obj;

					if (jsonObject.get("code").toString()
							.equals(getString(R.string.Response_Code_Success))) {// 成功操作
						// A missing "data" only toasts; bindData is not called, so the list keeps
						// whatever rows it already had.
						if (jsonObject.get("data") != null) {
							JSONArray jsonArray = (JSONArray) jsonObject
									.get("data");
							ArrayList<TransferEntity> items = new ArrayList<TransferEntity>();
							if (jsonArray != null) {
								for (int i = 0; i < jsonArray.size(); i++) {
									JSONObject itemList = (JSONObject) jsonArray
											.get(i);
									TransferEntity item = new TransferEntity();
									// Each missing field becomes an empty string rather than null.
									item.id = itemList.get("id") != null ? itemList
											.get("id").toString() : "";
									item.outOrg = itemList.get("outOrg") != null ? itemList
											.get("outOrg").toString() : "";
									item.outDate = itemList.get("outDate") != null ? itemList
											.get("outDate").toString() : "";
									item.inOrg = itemList.get("inOrg") != null ? itemList
											.get("inOrg").toString() : "";
									item.inDate = itemList.get("inDate") != null ? itemList
											.get("inDate").toString() : "";
									item.status = itemList.get("status") != null ? itemList
											.get("status").toString() : "";
									item.inResult = itemList.get("inResult") != null ? itemList
											.get("inResult").toString() : "";
									items.add(item);
								}

							}
							bindData(items);// 绑定关系转移列表
						} else {
							Utility.showToast(Transfer_List1.this, "没有关系转移记录!", Toast.LENGTH_LONG);
						}
					} else {
						// A non-success code only toasts the server's "msg"; no error screen is
						// opened.
						Utility.showToast(Transfer_List1.this, jsonObject.get(
								"msg").toString(), Toast.LENGTH_LONG);
					}
				} catch (ParseException e) {
					// Unparseable replies show the same server-error text as a ServerException.
					Utility.showToast(Transfer_List1.this, R.string.error_ServerErr, Toast.LENGTH_LONG);
					e.printStackTrace();
				}
			}

			// A failed or unreadable reply also ends a pull, so its indicator stops.
			if (isRefresh) {
				isRefresh = false;
				list.stopRefresh();
				list.stopLoadMore();
			}
			// Dismisses the wait dialog on every outcome, including paths where bindData did not
			// run.
			Utility.cancelWaitDialog();// 停止等待动画
			AsyncTaskPool.finishTask(this);// 结束任务
		}

		@Override
		protected void onCancelled() {
			// AsyncTask calls this instead of onPostExecute after a cancel, so the pool release
			// and dialog dismissal there do not run.
			super.onCancelled();// 任务取消
			Utility.println("AsyncTaskTransfer Canceled");
		}
	}

	/*
	 * 列表适配器
	 */
	public class TransferAdapter extends BaseAdapter {
		private ArrayList<TransferEntity> list;// 列表数据
		private LayoutInflater inflater;
		BitmapDrawable iconReaded = null;// 已读消息图标
		BitmapDrawable iconNew = null;// 未读消息图标

		private int currentPosition = 0;// 当前选中位置

		public int getCurrentPosition() {
			return currentPosition;
		}

		public void setCurrentPosition(int currentPosition) {
			this.currentPosition = currentPosition;
		}

		// 构造函数
		public TransferAdapter(ArrayList<TransferEntity> list) {
			this.list = list;
			inflater = getLayoutInflater();
		}

		@Override
		public int getCount() {
			// A null list counts as empty, which keeps the placeholder adapter from BindView
			// drawing nothing.
			return list == null ? 0 : list.size();
		}

		@Override
		public Object getItem(int position) {
			// Positions at or past the end return null instead of throwing.
			return position < list.size() ? list.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/*
		 * 重新加载
		 */
		public void reload(ArrayList<TransferEntity> list) {
			this.list = list;
		}

		public void addItem(TransferEntity item) {
			list.add(item);
		}

		public void removeItem(int position) {
			list.remove(position);
		}

		public ArrayList<TransferEntity> getAllItem() {
			return list;
		}

		public void clear() {
			list.clear();
		}

		@Override
		public View getView(int position, View view, ViewGroup arg2) {
			// Every row uses transfer_item, whatever Transfertab.Status holds, so there is no
			// inDate view here.
			TransferEntity item = list.get(position);

			ViewHolder viewHolder = null;
			if (view == null) {
				view = inflater.inflate(R.layout.transfer_item, null);
				viewHolder = new ViewHolder();
				viewHolder.txtOutOrg = (TextView) view
						.findViewById(R.id.txtOutOrg);
				viewHolder.txtDate = (TextView) view.findViewById(R.id.txtDate);
				viewHolder.txtInOrg = (TextView) view
						.findViewById(R.id.txtInOrg);
				viewHolder.txtStatus = (TextView) view
						.findViewById(R.id.txtStatus);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}
			// Values are set as they are; items from onPostExecute hold empty strings, not null,
			// for missing fields.
			viewHolder.txtOutOrg.setText(item.outOrg);
			viewHolder.txtDate.setText(item.outDate);
			viewHolder.txtInOrg.setText(item.inOrg);
			// inResult is matched as text: a JSON boolean true reaches here as "true" through
			// toString and shows accepted, "false" shows rejected, and anything else shows
			// pending.
			viewHolder.txtStatus
					.setText(item.inResult.equals("true") ? "同意接收"
							: item.inResult.equals("false") ? "拒绝接收"
									: "待接收");

			return view;
		}

		private class ViewHolder {
			TextView txtOutOrg;
			TextView txtDate;
			TextView txtInOrg;
			TextView txtStatus;
		}

	}
}
