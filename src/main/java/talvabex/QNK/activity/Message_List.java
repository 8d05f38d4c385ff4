/*
 * The screen loads the member's messages from the server (action_member_msgs, empty body) in a
 * pooled AsyncTask, once at start and again on each pull-down of the XListView. onPostExecute
 * replaces messageList with the reply's data array and tells MessageAdapter, which draws each row
 * straight from that list. messageList is only changed in onPostExecute, which runs on the main
 * thread together with the adapter's calls.
 */
package talvabex.QNK.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.dravovia.qnk.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import talvabex.QNK.entity.MessageEntity;
import talvabex.QNK.trans.RequestPacket;
import talvabex.QNK.trans.ResponsePacket;
import talvabex.QNK.trans.TransServer;
import talvabex.QNK.util.Utility;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * The member's messages: title, content and send time; pull down to load them again.
 */
public class Message_List extends BaseActivity implements View.OnClickListener {
	private Button btnBack;
	private XListView list;
	/**
	 * The one list the adapter reads; it is cleared and refilled but never replaced, so the
	 * adapter always points at it.
	 */
	private final ArrayList<MessageEntity> messageList = new ArrayList<MessageEntity>();
	private final MessageAdapter messageAdapter = new MessageAdapter();

	AsyncTaskMsgs taskMsgs = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_list);
		BindView();
		loadData();
	}

	@Override
	void BindView() {
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		list = (XListView) findViewById(R.id.main_item_list);
		list.setAdapter(messageAdapter);
		// Load-more is off, so only a pull-down refresh reaches the listener and onLoadMore stays
		// empty.
		list.setPullLoadEnable(false);
		list.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				loadData();
			}

			@Override
			public void onLoadMore() {
			}
		});
	}

	private void loadData() {
		// A refresh during a running load is dropped here; that running load still calls
		// stopRefresh when it ends, so the header closes.
		if (taskMsgs != null && taskMsgs.getStatus().equals(AsyncTask.Status.RUNNING)) {
			Utility.println("taskMsgs is busy");
			return;
		}
		Map<String, String> jsonMap = new HashMap<String, String>();
		RequestPacket request = new RequestPacket();
		request.action = getString(R.string.action_member_msgs);
		request.body = JSONObject.toJSONString(jsonMap);
		request.sessionId = Utility.getTicket(this).SessionId;
		taskMsgs = (AsyncTaskMsgs) AsyncTaskPool.addTask(new AsyncTaskMsgs());
		Utility.showWaitDialog(this, R.string.alert_wait, taskMsgs);
		if (taskMsgs == null) {
			Utility.cancelWaitDialog();
		} else {
			taskMsgs.execute(request);
		}
	}

	class AsyncTaskMsgs extends AsyncTask<RequestPacket, Void, ResponsePacket> {
		@Override
		protected ResponsePacket doInBackground(RequestPacket... args) {
			final ResponsePacket response = new ResponsePacket();
			TransServer server = new TransServer(Utility.getHttpServerHost(Message_List.this));
			server.request(args[0], new ResponseFiller(Message_List.this, response));
			return response;
		}

		@Override
		protected void onPostExecute(ResponsePacket response) {
			// Called first so the pull-down header closes whatever the outcome.
			list.stopRefresh();
			if (response.Error != null) {
				Utility.showToast(Message_List.this, response.Error.Message, Toast.LENGTH_LONG);
			} else {
				try {
					JSONObject result = (JSONObject) new JSONParser().parse(response.ResponseHTML);
					if (result.get("code").toString().equals(getString(R.string.Response_Code_Success))) {
						// A missing data array is treated as no messages.
						JSONArray array = (JSONArray) result.get("data");
						// Cleared before filling so a refresh replaces the rows instead of adding
						// to them.
						messageList.clear();
						for (int i = 0; array != null && i < array.size(); i++) {
							JSONObject item = (JSONObject) array.get(i);
							MessageEntity entity = new MessageEntity();
							// Each entry gives id, title, content, status and sendTime as text; id
							// and status are stored but not drawn in the row.
							entity.id = item.get("id").toString();
							entity.title = item.get("title").toString();
							entity.content = item.get("content").toString();
							entity.status = item.get("status").toString();
							entity.sendTime = item.get("sendTime").toString();
							messageList.add(entity);
						}
						messageAdapter.notifyDataSetChanged();
						// An empty result shows a toast saying there are no messages.
						if (messageList.isEmpty()) {
							Utility.showToast(Message_List.this, "没有消息记录!", Toast.LENGTH_LONG);
						}
					} else {
						Utility.gotoError(Message_List.this, result.get("code").toString());
						Utility.showToast(Message_List.this, result.get("msg").toString(), Toast.LENGTH_LONG);
					}
				} catch (ParseException e) {
					Utility.showToast(Message_List.this, R.string.error_ServerErr, Toast.LENGTH_LONG);
					e.printStackTrace();
				}
			}
			Utility.cancelWaitDialog();
			AsyncTaskPool.finishTask(this);
		}
	}

	/**
	 * Adapter over messageList; item ids are the positions.
	 */
	class MessageAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return messageList.size();
		}

		@Override
		public Object getItem(int position) {
			return messageList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Row views handed back by the list are reused, so each call must set all three texts.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.message_item, null);
			}
			MessageEntity item = messageList.get(position);
			((TextView) convertView.findViewById(R.id.txtTitle)).setText(item.title);
			((TextView) convertView.findViewById(R.id.txtContent)).setText(item.content);
			((TextView) convertView.findViewById(R.id.txtSendTime)).setText(item.sendTime);
			return convertView;
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnBack) {
			finish();
		}
	}
}
