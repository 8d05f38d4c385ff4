/*
 * Asks the user to answer three security questions and, if the server accepts the answers, opens a
 * follow-up screen chosen by the "bindType" intent extra. BindView starts three option requests
 * with sn "1", "2" and "3". Each response goes back through AsyncTaskQuestionOptions to the
 * matching BindQuestionOptionsN, which fills that slot's popup list. Submit sends the three
 * answers through AsyncTaskSafeQuestionSet, which passes the returned authCode to the phone, email
 * or question-edit screen. Both tasks are registered with AsyncTaskPool and released at the end of
 * onPostExecute.
 */
package talvabex.QNK.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dravovia.qnk.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import talvabex.QNK.entity.Menu;
import talvabex.QNK.entity.ResponseError;
import talvabex.QNK.trans.RequestPacket;
import talvabex.QNK.trans.ResponseHandler;
import talvabex.QNK.trans.ResponsePacket;
import talvabex.QNK.trans.ServerException;
import talvabex.QNK.trans.TransServer;
import talvabex.QNK.util.PopupButton;
import talvabex.QNK.util.Utility;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class UserSecurity_Valid extends BaseActivity implements
		View.OnClickListener {

	private LayoutInflater inflater;
	private Button btnBack, btnNext, btnSubmit;
	private PopupButton linear1, linear2, linear3;
	private TextView txtQuestion1, txtQuestion2, txtQuestion3;
	private EditText txtAnswer1, txtAnswer2, txtAnswer3;
	
	/**
	 * Read from the intent in getParameters. After a successful check, "T", "E" or "Q" picks the
	 * next screen; any other value opens nothing.
	 */
	private String bindType="";
	/**
	 * Both task references are kept so that a new request can check whether the previous one is
	 * still RUNNING.
	 */
	AsyncTaskQuestionOptions taskQuestionOptions = null;
	AsyncTaskSafeQuestionSet taskSafeQuestionSet = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_security);

		BindView();
		getParameters();

	}
	
	/**
	 * onCreate calls BindView before this method, so the three option requests have already
	 * started when a missing or empty extra makes the activity finish.
	 */
	private void getParameters() {
		bindType = getIntent().getStringExtra("bindType");
		if (bindType==null || bindType.length() <= 0) {
			finish();
		}
		
	}	

	// 组件展示
	@Override
	void BindView() {
		inflater = LayoutInflater.from(this);

		this.btnBack = (Button) findViewById(R.id.btnBack);
		this.btnBack.setOnClickListener(this);

		this.btnSubmit = (Button) findViewById(R.id.btnSubmit);
		this.btnSubmit.setOnClickListener(this);

		linear1 = (PopupButton) findViewById(R.id.linear1);
		linear2 = (PopupButton) findViewById(R.id.linear2);
		linear3 = (PopupButton) findViewById(R.id.linear3);

		txtQuestion1 = (TextView) findViewById(R.id.txtQuestion1);
		txtQuestion2 = (TextView) findViewById(R.id.txtQuestion2);
		txtQuestion3 = (TextView) findViewById(R.id.txtQuestion3);

		txtAnswer1 = (EditText) findViewById(R.id.txtAnswer1);
		txtAnswer2 = (EditText) findViewById(R.id.txtAnswer2);
		txtAnswer3 = (EditText) findViewById(R.id.txtAnswer3);

		// 绑定问题列表
		loadQuestionOptionsData("1");
		loadQuestionOptionsData("2");
		loadQuestionOptionsData("3");

	}

	/**
	 * Only logs the request code; no result is read from the intent.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Utility.println("onActivityResult:" + requestCode);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.btnSubmit:
			SafeQuestionValid();
			break;
		default:
			break;
		}
	}	

	// 加载问题选项
	void BindQuestionOptions1(final List<Menu> menuList1) {
		// Builds the popup for question slot 1. The cancel entry is appended to the list the task
		// passed in, so the list now has one more item than the server returned. Tapping any other
		// entry puts its question text in txtQuestion1 and its id in the view's tag. The popup
		// closes on every tap, including cancel.
		View view1 = inflater.inflate(R.layout.popup, null);
		ListView lv1 = (ListView) view1.findViewById(R.id.lv);
		// The "cancel" id is what onItemClick and PopupAdapter.getView test for, so it must not
		// clash with a server question id.
		menuList1.add(new Menu("cancel", "取消"));
		final PopupAdapter adapter1 = new PopupAdapter(this, R.layout.popup_item,
				menuList1);
		lv1.setAdapter(adapter1);
		lv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				adapter1.setPressPostion(position);
				adapter1.notifyDataSetChanged();
				if (menuList1.get(position).id.equals("cancel")) {
				} else {
					txtQuestion1.setText(menuList1.get(position).name);
					txtQuestion1.setTag(menuList1.get(position).id);
				}
				linear1.hidePopup();
			}
		});
		linear1.setPopupView(view1);
	}

	/**
	 * Same as BindQuestionOptions1, but writes to txtQuestion2 and closes linear2.
	 */
	void BindQuestionOptions2(final List<Menu> menuList1) {
		View view1 = inflater.inflate(R.layout.popup, null);
		ListView lv1 = (ListView) view1.findViewById(R.id.lv);
		menuList1.add(new Menu("cancel", "取消"));
		final PopupAdapter adapter1 = new PopupAdapter(this, R.layout.popup_item,
				menuList1);
		lv1.setAdapter(adapter1);
		lv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				adapter1.setPressPostion(position);
				adapter1.notifyDataSetChanged();
				if (menuList1.get(position).id.equals("cancel")) {
				} else {
					txtQuestion2.setText(menuList1.get(position).name);
					txtQuestion2.setTag(menuList1.get(position).id);
				}
				linear2.hidePopup();
			}
		});
		linear2.setPopupView(view1);

	}

	/**
	 * Same as BindQuestionOptions1, but writes to txtQuestion3 and closes linear3.
	 */
	void BindQuestionOptions3(final List<Menu> menuList1) {
		View view1 = inflater.inflate(R.layout.popup, null);
		ListView lv1 = (ListView) view1.findViewById(R.id.lv);
		menuList1.add(new Menu("cancel", "取消"));
		final PopupAdapter adapter1 = new PopupAdapter(this, R.layout.popup_item,
				menuList1);
		lv1.setAdapter(adapter1);
		lv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				adapter1.setPressPostion(position);
				adapter1.notifyDataSetChanged();
				if (menuList1.get(position).id.equals("cancel")) {
				} else {
					txtQuestion3.setText(menuList1.get(position).name);
					txtQuestion3.setTag(menuList1.get(position).id);
				}
				linear3.hidePopup();
			}
		});
		linear3.setPopupView(view1);

	}

	// 装载问题选项
	private void loadQuestionOptionsData(String sn) {
		// Unlike SafeQuestionValid, a running task here is only logged and does not stop the new
		// request. The three calls from BindView therefore each start their own task, and the
		// field ends up holding the last one.
		if (taskQuestionOptions != null) {
			if (taskQuestionOptions.getStatus().equals(
					AsyncTaskQuestionOptions.Status.RUNNING)) {
				Utility.println("taskQuestionOptions is busy");
			}
		}
		
		Map<String,String> jsonMap = new HashMap<String, String>();
		// For sn "2" the body is {"sn":"2"}, with sn sent as a string.
		jsonMap.put("sn", sn);
		String jsonData = JSONObject.toJSONString(jsonMap);
		Utility.println(jsonData);
		
		RequestPacket request = new RequestPacket();
		request.action = getString(R.string.action_safequestionoptions);
		request.body = jsonData;
		request.sessionId = Utility.getTicket(UserSecurity_Valid.this).SessionId;
		// clientOS carries the slot number so the response handler can copy it into
		// response.Result. onPostExecute uses that value to pick which popup to fill.
		request.clientOS = sn;
		// If AsyncTaskPool.addTask returns null, no request is sent and that slot's popup stays
		// empty.
		taskQuestionOptions = (AsyncTaskQuestionOptions) AsyncTaskPool.addTask(new AsyncTaskQuestionOptions());
		if (taskQuestionOptions != null) {
			taskQuestionOptions.execute(request);
		}
		
	}

	// 验证问题集
	private void SafeQuestionValid() {
		// A tap while the check is running is only logged; no second request follows.
		if (taskSafeQuestionSet != null) {
			if (taskSafeQuestionSet.getStatus().equals(
					AsyncTaskSafeQuestionSet.Status.RUNNING)) {
				Utility.println("taskSafeQuestionSet is busy");
				return;
			}
		}
		
		// 生成Json串
		JSONArray jsonarray = new JSONArray();
		JSONObject resultJson = new JSONObject();
		JSONObject jsonObj = new JSONObject();
		// The body becomes an object with a "questions" array of three entries. Each entry has sn
		// 1, 2 or 3 as a number and the raw text of the matching answer field. An empty field is
		// sent as an empty string.
		jsonObj.put("sn",1);
		jsonObj.put("answer", txtAnswer1.getText().toString());
		jsonarray.add(jsonObj);
		jsonObj = new JSONObject();
		jsonObj.put("sn",2);
		jsonObj.put("answer", txtAnswer2.getText().toString());
		jsonarray.add(jsonObj);
		jsonObj = new JSONObject();
		jsonObj.put("sn",3);
		jsonObj.put("answer", txtAnswer3.getText().toString());
		jsonarray.add(jsonObj);
		resultJson.put("questions", jsonarray);
		String jsonData = JSONObject.toJSONString(resultJson);
		Utility.println(jsonData);

		RequestPacket request = new RequestPacket();
		request.action =  getString(R.string.action_member_safeQuestionValid);
		request.body = jsonData;
		request.sessionId = Utility.getTicket(UserSecurity_Valid.this).SessionId;
		taskSafeQuestionSet = (AsyncTaskSafeQuestionSet) AsyncTaskPool.addTask(new AsyncTaskSafeQuestionSet());
		if (taskSafeQuestionSet != null) {
			// The wait dialog is shown only for this submit. It is closed by cancelWaitDialog in
			// onPostExecute.
			Utility.showWaitDialog(UserSecurity_Valid.this, R.string.alert_wait,
					taskSafeQuestionSet);
			taskSafeQuestionSet.execute(request);
		}

	}

	/**
	 * doInBackground returns the response right after server.request. It therefore contains only
	 * what the handler's onError or onReceive wrote by then.
	 */
	class AsyncTaskQuestionOptions extends AsyncTask<RequestPacket, Void, ResponsePacket> {
		@Override
		protected ResponsePacket doInBackground(RequestPacket... requestData) {
			RequestPacket request = requestData[0];
			final ResponsePacket response = new ResponsePacket();
			TransServer server = new TransServer(Utility.getHttpServerHost(UserSecurity_Valid.this));
			server.request(request, new ResponseHandler() {
				@Override
				public void onError(Object sender, RequestPacket request, Exception ex) {
					response.Error = new ResponseError();
					// The class must match exactly, so a subclass of ServerException falls into
					// the network-error branch.
					if (ex.getClass().equals(ServerException.class)) {
						response.Error.Code = R.string.error_ServerErr;
						response.Error.Message = getString(R.string.error_ServerErr);
					} else {
						response.Error.Code = R.string.error_NetWorkErr;
						response.Error.Message = getString(R.string.error_NetWorkErr);
					}
				}
				@Override
				public void onReceive(Object sender, RequestPacket request,String result, String sessionId) 
				{
					// A non-null result from ResponseError.parseJson counts as failure. Only when
					// it is null are the body, the session id and the slot number from clientOS
					// kept.
					response.Error = ResponseError.parseJson(result);
					if (response.Error == null) {						
						response.ResponseHTML = result;
						response.SessionId = sessionId;
						response.Result = request.clientOS;//问题选项(1，2，3)
					}
				}
			});
			return response;
		}

		@Override
		protected void onPostExecute(ResponsePacket response) {
			if (response.Error != null) {
				Utility.showToast(UserSecurity_Valid.this, response.Error.Message, Toast.LENGTH_LONG);
			} else {
				try {
					JSONParser parser = new JSONParser();
					Object requestJson = parser.parse(response.ResponseHTML);
					JSONObject jso = (JSONObject) requestJson;
					// A response counts as success only when "code" equals the success string.
					// "data" must then be an array of objects, each with "id" and "question".
					if (jso.get("code").toString().equals(getString(R.string.Response_Code_Success))) {
						if (jso.get("data") != null) {
							JSONArray jsa = (JSONArray) jso.get("data");
							JSONObject jsonobject_one;
							ArrayList<Menu> items = new ArrayList<Menu>();
							if (jsa!=null) {
								for (int i = 0; i < jsa.size(); i++) {
									// 遍历 jsonarray 数组，把每一个对象转成 json 对象
									jsonobject_one = (JSONObject) jsa.get(i);
									Menu entity = new Menu(jsonobject_one.get(
											"id").toString(), jsonobject_one.get(
											"question").toString());
									items.add(entity);
								}
							}
							// Result "1", "2" or "3" fills one slot's popup; any other value fills
							// none. An empty data array still binds a popup that holds only the
							// cancel entry.
							if (response.Result!=null&&response.Result.toString().equals("1") )
							{
								BindQuestionOptions1(items);		
							}
							if (response.Result!=null&&response.Result.toString().equals("2") )
							{
								BindQuestionOptions2(items);			
							}
							if (response.Result!=null&&response.Result.toString().equals("3") )
							{
								BindQuestionOptions3(items);
							}
						}
					} else {
						// For a non-success code, gotoError runs first, then the server's "msg" is
						// shown as a toast.
						Utility.gotoError(UserSecurity_Valid.this, jso.get("code").toString());
						Utility.showToast(UserSecurity_Valid.this, jso.get("msg").toString(), Toast.LENGTH_LONG);
					}
				} catch (ParseException pe) {
					// Only a JSON parse failure is caught here; it shows the generic server-error
					// toast.
					Utility.showToast(UserSecurity_Valid.this, R.string.error_ServerErr, Toast.LENGTH_LONG);
					pe.printStackTrace();
				}
			}
			// Runs on every path, including errors, so the pool always drops this task.
			Utility.cancelWaitDialog();
			AsyncTaskPool.finishTask(this);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Utility.println("AsyncTaskQuestionOptions Canceled");
		}

	}

	/**
	 * Uses the same transport and error mapping as AsyncTaskQuestionOptions, but keeps no slot
	 * number.
	 */
	class AsyncTaskSafeQuestionSet extends AsyncTask<RequestPacket, Void, ResponsePacket> {
		@Override
		protected ResponsePacket doInBackground(RequestPacket... requestData) {
			RequestPacket request = requestData[0];
			final ResponsePacket response = new ResponsePacket();
			TransServer server = new TransServer(Utility
					.getHttpServerHost(UserSecurity_Valid.this));
			server.request(request, new ResponseHandler() {
				@Override
				public void onError(Object sender, RequestPacket request,
						Exception ex) {
					response.Error = new ResponseError();
					if (ex.getClass().equals(ServerException.class)) {
						response.Error.Code = R.string.error_ServerErr;
						response.Error.Message = getString(R.string.error_ServerErr);
					} else {
						response.Error.Code = R.string.error_NetWorkErr;
						response.Error.Message = getString(R.string.error_NetWorkErr);
					}
				}

				@Override
				public void onReceive(Object sender, RequestPacket request,String result, String sessionId) {
					response.Error = ResponseError.parseJson(result);
					if (response.Error == null) {
						response.ResponseHTML = result;
						response.SessionId = sessionId;
					}
				}
			});
			return response;
		}

		@Override
		protected void onPostExecute(ResponsePacket response) {
			if (response.Error != null) {
				Utility.showToast(UserSecurity_Valid.this, response.Error.Message, Toast.LENGTH_LONG);
			} else {
				try {
					JSONParser parser = new JSONParser();
					Object requestJson = parser.parse(response.ResponseHTML);
					JSONObject jso = (JSONObject) requestJson;
					if (jso.get("code").toString().equals(getString(R.string.Response_Code_Success))) {
						JSONObject jsonobject_one = (JSONObject) jso.get("data");
						// Both "authCode" and "allright" must be present; if either is missing,
						// the check counts as failed.
						if (jsonobject_one.get("authCode") != null&&jsonobject_one.get("allright") != null) {
							// Only the first comma-separated part of "allright" is checked. For
							// example, "true,false" passes and "false,true" fails.
							if (jsonobject_one.get("allright").toString().split(",")[0].equals("true"))
							{  // 验证成功
								// The target screen receives the authCode as an extra. This
								// activity is not finished, so Back returns to it.
								if (bindType.equals("T")) {
									Intent intent = new Intent(UserSecurity_Valid.this,
											UserInfo_EditPhone.class);
									intent.putExtra("authCode", jsonobject_one.get("authCode").toString());
									startActivity(intent);
								}
								if (bindType.equals("E")) {
									Intent intent = new Intent(UserSecurity_Valid.this,
											UserInfo_EditEmail.class);
									intent.putExtra("authCode", jsonobject_one.get("authCode").toString());
									startActivity(intent);
								}								
								if (bindType.equals("Q")) {
									Intent intent = new Intent(UserSecurity_Valid.this,
											UserSecurity.class);
									intent.putExtra("authCode", jsonobject_one.get("authCode").toString());
									startActivity(intent);
								}
							}else{
								Utility.showToast(UserSecurity_Valid.this, "验证不成功！", Toast.LENGTH_LONG);
							}
						}else{
							Utility.showToast(UserSecurity_Valid.this, "验证不成功！", Toast.LENGTH_LONG);
						}
					} else {
						Utility.gotoError(UserSecurity_Valid.this, jso.get("code").toString());
						Utility.showToast(UserSecurity_Valid.this, jso.get("msg").toString(), Toast.LENGTH_LONG);
					}
				} catch (ParseException pe) {
					Utility.showToast(UserSecurity_Valid.this, R.string.error_ServerErr, Toast.LENGTH_LONG);
					pe.printStackTrace();
				}
			}
			Utility.cancelWaitDialog();
			AsyncTaskPool.finishTask(this);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Utility.println("AsyncTaskSafeQuestionSet Canceled");
		}

	}

	/**
	 * Wraps the list that a BindQuestionOptionsN method passed in, without copying it. selection
	 * starts at -1 and is changed only by setPressPostion.
	 */
	public class PopupAdapter extends BaseAdapter {
		private List<Menu> list;

		private int resource;

		private int selection;

		public PopupAdapter(Context context, int resource, List<Menu> strings) {
			initParams(resource, strings);
		}

		private void initParams(int resource, List<Menu> strings) 
		{
			this.resource = resource;
			this.selection = -1;
			this.list = strings;
		}

		@Override
		public Object getItem(int position) {
			// Returns null for any position at or beyond the list size.
			return position < list.size() ? list.get(position) : null;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Menu s = (Menu) getItem(position);
			View view;
			ViewHolder holder;
			// A new row is inflated only when no recycled view is given. Its TextView and line are
			// cached in a ViewHolder stored as the view's tag, so recycled rows skip findViewById.
			if (convertView == null) {
				view = LayoutInflater.from(UserSecurity_Valid.this).inflate(resource, null);
				holder = new ViewHolder();
				holder.tv = (TextView) view.findViewById(R.id.tv);
				holder.layout_line = (LinearLayout) view.findViewById(R.id.layout_line);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}
			holder.tv.setText(s.name);
			// The separator line is shown only on the cancel entry and hidden on every question
			// row. The visibility is set each time because recycled rows keep the previous state.
			if (s.id.equals("cancel")) {
				holder.layout_line.setVisibility(View.VISIBLE);
			} else {
				holder.layout_line.setVisibility(View.GONE);
			}
			return view;
		}

		class ViewHolder {
			TextView tv;
			LinearLayout layout_line;
		}

		public void setPressPostion(int position) {
			this.selection = position;
		}
	}

}
