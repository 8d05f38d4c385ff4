/*
 * Shows the member's commendations fetched from the server and opens CommendAdd, either for a
 * tapped entry (by id) or from the add button for a new one. onCreate, onResume and
 * pull-to-refresh all call loadData. loadData sends an empty JSON body with the session id through
 * an AsyncTaskCommends registered with AsyncTaskPool. The task's onPostExecute parses the reply
 * into CommendsEntity objects and passes them to bindData, which refills commendsList, the list
 * the adapter shares. isRefresh links a pull to the handling of its reply, which stops the refresh
 * indicator.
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

import talvabex.QNK.entity.CommendsEntity;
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

public class Commends_List extends BaseActivity implements View.OnClickListener {

	private Button btnBack, btnAdd;
	/**
	 * Pull-to-refresh list; its final row acts as a footer that reloads when tapped.
	 */
	private XListView list;
	private LayersLayout layersLayout;
	private static final int PAGE_SIZE = 20;
	private CommendsAdapter commendsAdapter;
	/**
	 * Kept as one instance and refilled in place, so the adapter built from it always sees current
	 * entries.
	 */
	private ArrayList<CommendsEntity> commendsList = new ArrayList<CommendsEntity>();
	/**
	 * Set by a pull and cleared once that reply is handled, either in bindData or in
	 * onPostExecute.
	 */
	private boolean isRefresh = false;
	private int pageIndex = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.commends_list);
		BindView();
		// onResume follows immediately, and its loadData returns early while this task is still
		// RUNNING.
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
			public void onItemClick(AdapterView<?> parent, View itemView,
					int position, long id) {
				// Header and footer rows count in getCount, so the last position is the footer.
				// Other positions are shifted by the header count; with one header, position 2 is
				// adapter item 1.
				if(position < list.getCount()-1){
					CommendsEntity item=(CommendsEntity)commendsAdapter.getItem(position- list.getHeaderViewsCount());
					Intent intent = new Intent(Commends_List.this,CommendAdd.class);	
					intent.putExtra("id", item.id);
					startActivity(intent);
				}else{
					loadData();
				}
			}
		});
		// Starts with an adapter over a null list, which reports 0 rows until bindData installs
		// the real one.
		list.setAdapter(new CommendsAdapter(null));
		list.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {

				Date date = new Date();
				// A pull is acted on only when the list is visible, as bindData leaves it.
				if (list.getVisibility() == View.VISIBLE) {

					// Clearing the shared list empties the rows immediately, before the new reply
					// arrives.
					commendsList.clear();
					if (commendsAdapter != null) {
						commendsAdapter.notifyDataSetChanged();
					}
					list.setPullLoadEnable(true);
					pageIndex = 0;
					isRefresh = true;
					loadData();

					// Stamped when the request starts.
					list.setRefreshTime(date.toLocaleString());
				}

			}

			@Override
			public void onLoadMore() {

			}
		});
		// Load-more begins disabled, and bindData disables it after each load.
		list.setPullLoadEnable(false);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the front, so entries saved in CommendAdd show up.
		loadData();
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.btnAdd:
			Intent intent = new Intent(this, CommendAdd.class);
			startActivity(intent);
			break;
		case R.id.linearSelect:
			Intent intent2 = new Intent(this, UserInfo_EditName.class);
			startActivity(intent2);
			break;

		}
	}

	

	/**
	 * Called on the UI thread. It replaces every shown entry with sList; an empty sList clears the
	 * list.
	 */
	private void bindData(ArrayList<CommendsEntity> sList) {
		Utility.cancelWaitDialog();
		list.setVisibility(View.VISIBLE);

		commendsList.clear();
		commendsList.addAll(sList);

		if (isRefresh) {
			isRefresh = false;
			list.stopRefresh();
			list.stopLoadMore();
		}

		if (commendsAdapter == null) {
			commendsAdapter = new CommendsAdapter(commendsList);
			list.setAdapter(commendsAdapter);
		} else {
			// The adapter already holds commendsList, so reload keeps the same list and notify
			// triggers the redraw.
			commendsAdapter.reload(commendsList);
			commendsAdapter.notifyDataSetChanged();
		}

		list.setPullLoadEnable(false);
	}

	/**
	 * Most recently started task, checked by loadData to keep requests from overlapping.
	 */
	AsyncTaskCommends taskCommends = null;

	private void loadData() {
		// Only RUNNING blocks; execute sets that immediately, and a finished task allows a new
		// request.
		if (taskCommends != null
				&& taskCommends.getStatus().equals(AsyncTask.Status.RUNNING)) {
			Utility.println("taskCommends is busy");
			return;
		} else {
			// Serialises to "{}"; the action and session id alone select the data.
			Map<String, String> jsonMap = new HashMap<String, String>();
			String jsonData = JSONObject.toJSONString(jsonMap);
			Utility.println(jsonData);
			RequestPacket request = new RequestPacket();
			request.action = getString(R.string.action_member_commends);
			request.body = jsonData;
			request.sessionId = Utility.getTicket(this).SessionId;
			// A null from addTask means no wait dialog and no request.
			taskCommends = (AsyncTaskCommends) AsyncTaskPool
					.addTask(new AsyncTaskCommends());
			if (taskCommends != null) {
				Utility.showWaitDialog(this, R.string.alert_wait, taskCommends);
				taskCommends.execute(request);
			}
		}
	}

	class AsyncTaskCommends extends AsyncTask<RequestPacket, Void, ResponsePacket> {
		@Override
		protected ResponsePacket doInBackground(RequestPacket... args) {
			RequestPacket request = args[0];
			// Filled by the handler's callbacks and returned after server.request returns.
			final ResponsePacket response = new ResponsePacket();
			TransServer server = new TransServer(
					Utility.getHttpServerHost(Commends_List.this));
			server.request(request, new ResponseHandler() {
				@Override
				public void onError(Object source, RequestPacket request,
						Exception e) {
					response.Error = new ResponseError();
					// Exact class comparison: only ServerException itself maps to the server
					// error; anything else is a network error.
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
					// A non-null result means the body is an error report; the body and session
					// are stored only otherwise.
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

			// On an error only a toast appears, and the entries already shown remain.
			if (response.Error != null) {
				Utility.showToast(Commends_List.this, response.Error.Message, Toast.LENGTH_LONG);
			} else {
				Object responseJson;
				try {
					responseJson = new JSONParser()
							.parse(response.ResponseHTML);
					JSONObject result = (JSONObject) responseJson;
					if (result.get("code").toString()
							.equals(getString(R.string.Response_Code_Success))) {										
						// Without a data key, bindData is skipped and the shown list is kept.
						if(result.get("data")!=null){
							JSONArray array= (JSONArray)result.get("data");
							ArrayList<CommendsEntity> items=new ArrayList<CommendsEntity>();
							if(array!=null){
								// Each element becomes one entity, with every field converted by
								// toString, so a numeric grade such as 2 becomes "2".
								for(int i=0;i<array.size();i++){
									JSONObject itemList = (JSONObject) array.get(i);
									CommendsEntity entity = new CommendsEntity();
									entity.id = itemList.get("id").toString();
									entity.grade=itemList.get("grade").toString();
									entity.gradeText=itemList.get("gradeText").toString();
									entity.org=itemList.get("org").toString();
									entity.content=itemList.get("content").toString();
									entity.contentText=itemList.get("contentText").toString();
									entity.commendTime=itemList.get("commendTime").toString();
									entity.auditStatus=itemList.get("auditStatus").toString();
									items.add(entity);
								}
							}
							bindData(items);
						}
					} else {
						// For a non-success code, gotoError gets the code, then the server's msg
						// is shown as a toast.
						Utility.gotoError(Commends_List.this, result.get("code").toString());
						Utility.showToast(Commends_List.this, result.get("msg").toString(), Toast.LENGTH_LONG);
					}
				} catch (ParseException e) {
					Utility.showToast(Commends_List.this, R.string.error_ServerErr, Toast.LENGTH_LONG);
					e.printStackTrace();
				}
			}
			// A failed or unreadable reply also ends a pull, so its indicator stops.
			if (isRefresh) {
				isRefresh = false;
				list.stopRefresh();
				list.stopLoadMore();
			}
			// Runs on every non-cancelled path, closing the dialog and releasing the task from the
			// pool.
			Utility.cancelWaitDialog();
			AsyncTaskPool.finishTask(this);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// onPostExecute does not run for a cancelled task, so this log is all that happens.
			Utility.println("AsyncTaskCommends Canceled");
		}
	}

	/**
	 * Adapter
	 * 
	 */
	public class CommendsAdapter extends BaseAdapter {
		BitmapDrawable iconReaded = null;
		BitmapDrawable iconNew = null;
		/**
		 * Read and written only through its own accessors.
		 */
		private int currentPosition = 0;
		private LayoutInflater inflater = getLayoutInflater();
		/**
		 * Null for the placeholder adapter, which only getCount tolerates.
		 */
		private ArrayList<CommendsEntity> list;

		public int getCurrentPosition() {
			return currentPosition;
		}

		public void setCurrentPosition(int currentPosition) {
			this.currentPosition = currentPosition;
		}

		public CommendsAdapter(ArrayList<CommendsEntity> data) {
			this.list = data;
		}

		@Override
		public int getCount() {
			return list == null ? 0 : list.size();// 返回数组的长度
		}

		@Override
		public Object getItem(int position) {
			// Returns null past the end; with 2 entries, getItem(2) is null.
			return position < list.size() ? list.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public void reload(ArrayList<CommendsEntity> list) {
			// Replaces the reference only; a notifyDataSetChanged call must follow.
			this.list = list;
		}

		public void addItem(CommendsEntity item) {
			this.list.add(item);
		}

		public void removeItem(int position) {
			this.list.remove(position);
		}

		public ArrayList<CommendsEntity> getAllItem() {
			return this.list;
		}

		public void clear() {
			this.list.clear();
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			CommendsEntity item = list.get(position);
			ViewHolder holder;
			// Recycled rows reuse the holder from the tag, so inflating and view lookup happen
			// once per row view.
			if (view == null) {
				view = inflater.inflate(R.layout.commends_item, null);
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
			holder.txtContent.setText(item.contentText);
			holder.txtCommendTime.setText(item.commendTime);
			holder.txtOrg.setText(item.org);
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
