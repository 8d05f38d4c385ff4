/*
 * Activity screen where the user chooses three security questions from lists supplied by the
 * server, types an answer for each, and submits them together with an authCode taken from the
 * launching Intent. Binding the views starts three option requests numbered "1" to "3". Each
 * request carries its number through request.clientOS into response.Result, so the shared result
 * handler knows which popup to fill. Picking an option stores its id as the question TextView's
 * tag. Submit requires all three tags, sends the questions, and on success opens UserCenter and
 * closes this screen.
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

public class UserSecurity extends BaseActivity implements View.OnClickListener { 

	private Button btnBack,btnSubmit, btnNext;
	private PopupButton linear1, linear2, linear3;
	private TextView txtQuestion1, txtQuestion2, txtQuestion3;
	private EditText txtAnswer1, txtAnswer2, txtAnswer3;
	private LayoutInflater inflater;
	/**
	 * Value of the "authCode" Intent extra, sent unchanged as the "authCode" field of the submit
	 * body; the empty default is replaced in getParameters.
	 */
	private String authCode="";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.user_security); 

		// Views are bound, which also starts the three option requests, before authCode is
		// checked, so those requests are already dispatched even when getParameters then finishes
		// the activity.
		BindView();
		getParameters();
	}
	
	private void getParameters(){
		authCode=getIntent().getStringExtra("authCode");
		// A missing or zero-length extra closes the screen; finish() only schedules the close, so
		// onCreate still returns normally.
		if(authCode==null ||authCode.length()<=0){
			finish();
		}
		
	}

	@Override
	void BindView() {
		
		inflater = LayoutInflater.from(this);
		btnBack=(Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		
		btnSubmit=(Button) findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(this);
		
		linear1 = (PopupButton) findViewById(R.id.linear1);
		linear2 = (PopupButton) findViewById(R.id.linear2);
		linear3 = (PopupButton) findViewById(R.id.linear3);
		txtQuestion1 = (TextView) findViewById(R.id.txtQuestion1);
		txtQuestion2 = (TextView) findViewById(R.id.txtQuestion2);
		txtQuestion3 = (TextView) findViewById(R.id.txtQuestion3);
		txtAnswer1 = (EditText) findViewById(R.id.txtAnswer1);
		txtAnswer2 = (EditText) findViewById(R.id.txtAnswer2);
		txtAnswer3 = (EditText) findViewById(R.id.txtAnswer3);
 
		// The sn strings must stay "1", "2" and "3", because onPostExecute matches response.Result
		// against exactly these to choose which BindQuestionOptions method runs.
		loadQuestionOptionsData("1");
		loadQuestionOptionsData("2");
		loadQuestionOptionsData("3");
 
	}
 
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results from launched activities are only logged; nothing here reacts to them.
		Utility.println("onActivityResult:" +requestCode);
	}

	@Override
	public void onClick(View v) {
		
		switch(v.getId()){
			case R.id.btnBack:
				finish();
				break;	
			case R.id.btnSubmit:
				SafeQuestionSetData();
				break;
		}
		
	}
	
	/**
	 * Fills the first question's popup, appending a "cancel" entry to the server list in place, so
	 * two questions become three rows with cancel at position 2. Cancel only closes the popup. Any
	 * other row copies its name into txtQuestion1 and its id into the tag that SafeQuestionSetData
	 * checks.
	 */
	void BindQuestionOptions1(List<Menu> menuList1){
	    View view1 = inflater.inflate(R.layout.popup, null);
	    ListView lv1 = (ListView) view1.findViewById(R.id.lv);
	    
	    menuList1.add(new Menu("cancel", "取消"));
	    final PopupAdapter adapter1 = new PopupAdapter(this, R.layout.popup_item, menuList1);
	    lv1.setAdapter(adapter1);
 
	    lv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view, int position,
	                long id) {
	        	adapter1.setPressPostion(position);
	        	adapter1.notifyDataSetChanged();
	        	if(menuList1.get(position).id.equals("cancel")){
	        		linear1.hidePopup();
	        	}else{
		            txtQuestion1.setText(menuList1.get(position).name);
		            txtQuestion1.setTag(menuList1.get(position).id);
		            linear1.hidePopup();
	        	}
	        }
	    });
	 
	    linear1.setPopupView(view1); 
	}
	
	/**
	 * Same behaviour as BindQuestionOptions1, applied to linear2 and txtQuestion2 for the second
	 * question.
	 */
	void BindQuestionOptions2(List<Menu> menuList1){
	    View view1 = inflater.inflate(R.layout.popup, null);
	    ListView lv1 = (ListView) view1.findViewById(R.id.lv);
	    
	    menuList1.add(new Menu("cancel", "取消"));
	    final PopupAdapter adapter1 = new PopupAdapter(this, R.layout.popup_item, menuList1);
	    lv1.setAdapter(adapter1);
 
	    lv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view, int position,
	                long id) {
	        	adapter1.setPressPostion(position);
	        	adapter1.notifyDataSetChanged();
	        	if(menuList1.get(position).id.equals("cancel")){
	        		linear2.hidePopup();
	        	}else{
		            txtQuestion2.setText(menuList1.get(position).name);
		            txtQuestion2.setTag(menuList1.get(position).id);
		            linear2.hidePopup();
	        	}
	        }
	    });
	 
	    linear2.setPopupView(view1); 
	}
	
	/**
	 * Same behaviour as BindQuestionOptions1, applied to linear3 and txtQuestion3 for the third
	 * question.
	 */
	void BindQuestionOptions3(List<Menu> menuList1){
	    View view1 = inflater.inflate(R.layout.popup, null);
	    ListView lv1 = (ListView) view1.findViewById(R.id.lv);
	    
	    menuList1.add(new Menu("cancel", "取消"));
	    final PopupAdapter adapter1 = new PopupAdapter(this, R.layout.popup_item, menuList1);
	    lv1.setAdapter(adapter1);
 
	    lv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view, int position,
	                long id) {
	        	adapter1.setPressPostion(position);
	        	adapter1.notifyDataSetChanged();
	        	if(menuList1.get(position).id.equals("cancel")){
	        		linear3.hidePopup();
	        	}else{
		            txtQuestion3.setText(menuList1.get(position).name);
		            txtQuestion3.setTag(menuList1.get(position).id);
		            linear3.hidePopup();
	        	}
	        }
	    });
	 
	    linear3.setPopupView(view1); 
	}
	
	
	/**
	 * Shared by all three option loads; each call overwrites it, so after BindView it refers to
	 * the task for sn "3".
	 */
	AsyncTaskQuestionOptions taskQuestionOptions=null;
	private void loadQuestionOptionsData(String sn){ 
		 
		// A running task only produces a log line; execution continues and a new request is still
		// sent.
		if (taskQuestionOptions != null && taskQuestionOptions.getStatus().equals(AsyncTask.Status.RUNNING)) {
			Utility.println("taskQuestionOptions is busy");
		}
		
		//向服务器發送數據
		Map<String, String> jsonMap = new HashMap<String, String>();
    	// For sn "2" the body becomes {"sn":"2"}.
    	jsonMap.put("sn", sn);
    	String jsonData= JSONObject.toJSONString(jsonMap);
    	Utility.println( jsonData);
   	
		RequestPacket request = new RequestPacket();
		request.action=getString(R.string.action_safequestionoptions);
		request.body=jsonData;
		request.sessionId=Utility.getTicket(this).SessionId;
		// clientOS carries the sn so that onReceive can copy it into response.Result for the
		// dispatch in onPostExecute.
		request.clientOS=sn;//保存SN
		
		// When AsyncTaskPool.addTask returns null, no request is executed for this sn and that
		// question gets no popup view.
		taskQuestionOptions = (AsyncTaskQuestionOptions) AsyncTaskPool.addTask(new AsyncTaskQuestionOptions());
		if (taskQuestionOptions != null) {
			taskQuestionOptions.execute(request);
		}
	
	}
	
	
	AsyncTaskSafeQuestionSet taskSafeQuestionSet=null;
	private void SafeQuestionSetData(){ 
		 
		// As with the option loads, this check only logs and does not stop a second submit.
		if (taskSafeQuestionSet != null && taskSafeQuestionSet.getStatus().equals(AsyncTask.Status.RUNNING)) {
			Utility.println("taskSafeQuestionSet is busy");
		}
		// Checks stop at the first question without a chosen id and show a toast naming that
		// question. Answers are not checked, so empty answer fields are sent as "".
		if(txtQuestion1.getTag()==null || txtQuestion1.getTag().toString().length()<=0){
			Utility.showToast(this, "请设置安全问题一", Toast.LENGTH_LONG);
			return;
		}
		if(txtQuestion2.getTag()==null || txtQuestion2.getTag().toString().length()<=0){
			Utility.showToast(this, "请设置安全问题二", Toast.LENGTH_LONG);
			return;
		}
		if(txtQuestion3.getTag()==null || txtQuestion3.getTag().toString().length()<=0){
			Utility.showToast(this, "请设置安全问题三", Toast.LENGTH_LONG);
			return;
		}
		
		//向服务器發送數據
		JSONArray jsonarray = new JSONArray();	
		// Resulting body:
		// {"authCode":"<code>","questions":[{"sn":1,"question":"<text>","answer":"<text>"}, …]}.
		// Here sn is a number, while in the option request it is a string.
		JSONObject resultJson = new JSONObject();
		resultJson.put("authCode", authCode);
		
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("sn", 1);
		// Sends the displayed question text, not the id kept in the tag; the tag is used only for
		// the checks above.
		jsonObj.put("question", txtQuestion1.getText().toString());
		jsonObj.put("answer", txtAnswer1.getText().toString());
		jsonarray.add(jsonObj);
		
		JSONObject jsonObj1 = new JSONObject();
		jsonObj1.put("sn", 2);
		jsonObj1.put("question", txtQuestion2.getText().toString());
		jsonObj1.put("answer", txtAnswer2.getText().toString());
		jsonarray.add(jsonObj1);
		
		JSONObject jsonObj2 = new JSONObject();
		jsonObj2.put("sn", 3);
		jsonObj2.put("question", txtQuestion3.getText().toString());
		jsonObj2.put("answer", txtAnswer3.getText().toString());
		jsonarray.add(jsonObj2);
		
		resultJson.put("questions", jsonarray);
		String jsonData= JSONObject.toJSONString(resultJson);
    	Utility.println( jsonData);
   	
		RequestPacket request = new RequestPacket();
		request.action=getString(R.string.action_member_safequestionset);
		request.body=jsonData;
		request.sessionId=Utility.getTicket(this).SessionId;
		
		taskSafeQuestionSet = (AsyncTaskSafeQuestionSet) AsyncTaskPool.addTask(new AsyncTaskSafeQuestionSet());
		if (taskSafeQuestionSet != null) {
			// The wait dialog is bound to this task and closed by Utility.cancelWaitDialog in
			// onPostExecute.
			Utility.showWaitDialog(this, R.string.alert_wait, taskSafeQuestionSet);
			taskSafeQuestionSet.execute(request);
		}
	
	}

	/**
	 * Background fetch of the option list for one question number, followed by parsing it into
	 * Menu items on the UI thread.
	 */
	class AsyncTaskQuestionOptions extends AsyncTask<RequestPacket, Void, ResponsePacket> {

		@Override
		protected ResponsePacket doInBackground(RequestPacket... args) {
			final RequestPacket request = args[0];
			final ResponsePacket response = new ResponsePacket();

			// The handler callbacks fill the final response object; whatever it holds when request
			// returns is what onPostExecute receives.
			TransServer server = new TransServer(Utility.getHttpServerHost(UserSecurity.this));
			server.request(request, new ResponseHandler() {

				@Override
				public void onError(Object source, RequestPacket request, Exception e) {
					response.Error = new ResponseError();
					// Compares exact classes, so only a ServerException itself maps to the server
					// error; any other exception, including subclasses, is reported as a network
					// error.
					if (e.getClass().equals(ServerException.class)) {
						response.Error.Code = R.string.error_ServerErr;
						response.Error.Message =getString(R.string.error_ServerErr);
					} else {
						response.Error.Code = R.string.error_NetWorkErr;
						response.Error.Message = getString(R.string.error_NetWorkErr);
					}
				}

				@Override
				public void onReceive(Object source, RequestPacket request, String responseHtml,String sessionId) {
					
					// parseJson returning null counts as success; only then are the body, session
					// id and sn copied into the response.
					response.Error = ResponseError.parseJson(responseHtml);
					if (response.Error == null) {
						// 返回成功，包含Json数据

						response.ResponseHTML = responseHtml;
						response.SessionId = sessionId;
						response.Result=request.clientOS;
					}
				}

			});
			return response;
		}

		@Override
		protected void onPostExecute(ResponsePacket response) {
			if (response.Error != null) {
				Utility.showToast(UserSecurity.this, response.Error.Message, Toast.LENGTH_LONG);
			} else {
		
				// 获取返回的Json数据并显示
				try {
					JSONParser parser = new JSONParser();
					Object responseJson = parser.parse(response.ResponseHTML);
					JSONObject result = (JSONObject) responseJson;
					
					// The "code" value is compared as a string with the success code resource; any
					// other code shows the server's "msg" text.
					if (result.get("code").toString().equals(getString(R.string.Response_Code_Success))) {
						 
						// With no "data" key, no Menu list is built and no popup is bound for that
						// question.
						if(result.get("data")!=null){
						 JSONArray array = (JSONArray) result.get("data");
						 ArrayList<Menu> items = new ArrayList<Menu>();
						 
						 if(array!=null){
						 for (int i = 0; i < array.size(); i++) {
	 
							 JSONObject itemList = (JSONObject) array.get(i);
							 // Each array entry must hold "id" and "question". A missing key
							 // throws from toString(), and only ParseException is caught below.
							 Menu entity=new Menu(itemList.get("id").toString(), 
										itemList.get("question").toString());
							 items.add(entity);
	
						 }
						 }
						 // Response.Result is the sn copied from clientOS, so exactly one of these
						 // three calls matches a given response.
						 if(response.Result!=null && response.Result.toString().equals("1")) BindQuestionOptions1(items);
						 if(response.Result!=null && response.Result.toString().equals("2")) BindQuestionOptions2(items);
						 if(response.Result!=null && response.Result.toString().equals("3")) BindQuestionOptions3(items);
					 
						 
						}

					} else {
						Utility.showToast(UserSecurity.this, result.get("msg").toString(), Toast.LENGTH_LONG);
					}

				} catch (ParseException e) {
					Utility.showToast(UserSecurity.this, R.string.error_ServerErr, Toast.LENGTH_LONG);
					e.printStackTrace();
				}
				
			}

			// Runs on error, success and parse failure alike, so the task is always returned to
			// AsyncTaskPool after onPostExecute.
			Utility.cancelWaitDialog();
			AsyncTaskPool.finishTask(this);

		}

		/**
		 * AsyncTask skips onPostExecute for cancelled tasks, so a cancelled task is only logged
		 * and finishTask is not called for it.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			Utility.println("AsyncTaskQuestionOptions Canceled");
		}
	}
	
	/**
	 * Sends the three chosen questions and answers; uses the same transport and error mapping as
	 * the option task, but keeps no sn in the result.
	 */
	class AsyncTaskSafeQuestionSet extends AsyncTask<RequestPacket, Void, ResponsePacket> {

		@Override
		protected ResponsePacket doInBackground(RequestPacket... args) {
			final RequestPacket request = args[0];
			final ResponsePacket response = new ResponsePacket();

			TransServer server = new TransServer(Utility.getHttpServerHost(UserSecurity.this));
			server.request(request, new ResponseHandler() {

				@Override
				public void onError(Object source, RequestPacket request, Exception e) {
					response.Error = new ResponseError();
					if (e.getClass().equals(ServerException.class)) {
						response.Error.Code = R.string.error_ServerErr;
						response.Error.Message =getString(R.string.error_ServerErr);
					} else {
						response.Error.Code = R.string.error_NetWorkErr;
						response.Error.Message = getString(R.string.error_NetWorkErr);
					}
				}

				@Override
				public void onReceive(Object source, RequestPacket request, String responseHtml,String sessionId) {
					
					response.Error = ResponseError.parseJson(responseHtml);
					if (response.Error == null) {
						// 返回成功，包含Json数据

						response.ResponseHTML = responseHtml;
						response.SessionId = sessionId;
						
					}
				}

			});
			return response;
		}

		@Override
		protected void onPostExecute(ResponsePacket response) {
			if (response.Error != null) {
				Utility.showToast(UserSecurity.this, response.Error.Message, Toast.LENGTH_LONG);
			} else {
		
				// 获取返回的Json数据并显示
				try {
					JSONParser parser = new JSONParser();
					Object responseJson = parser.parse(response.ResponseHTML);
					JSONObject result = (JSONObject) responseJson;
					
					// On the success code, UserCenter is started and this activity is finished;
					// any other code leaves the form open with the server message shown.
					if (result.get("code").toString().equals(getString(R.string.Response_Code_Success))) {
						 
						Utility.showToast(UserSecurity.this, "保存成功！", Toast.LENGTH_LONG);
						startActivity(new Intent(UserSecurity.this, UserCenter.class));	
						UserSecurity.this.finish();
						
					} else {
						Utility.showToast(UserSecurity.this, result.get("msg").toString(), Toast.LENGTH_LONG);
					}

				} catch (ParseException e) {
					Utility.showToast(UserSecurity.this, R.string.error_ServerErr, Toast.LENGTH_LONG);
					e.printStackTrace();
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
	 * List adapter for one popup. It keeps the caller's list object itself, so the "cancel" entry
	 * appended before construction appears as the last row.
	 */
	public class PopupAdapter extends BaseAdapter {

	    private List<Menu> list;
	    private int resource;
	    /**
	     * Starts at -1 (no row pressed) and is updated through setPressPostion on each click.
	     */
	    private int selection;
 
	    public PopupAdapter(Context context, int resource, List<Menu> objects) {
	        initParams(resource, objects);
	    }
 
	    private void initParams(int resource, List<Menu> objects) {
	        this.resource = resource;
	        selection= -1;
	        list = objects;
	    }
 
	    @Override
	    public Object getItem(int position) {
	        // Positions past the end return null instead of throwing.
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
	    	Menu s = (Menu)getItem(position);
	        ViewHolder holder;
	        View view = convertView;
	        // Inflates a row only when there is no recycled view and caches its two child views in
	        // a ViewHolder stored as the view tag; recycled rows reuse the holder.
	        if (convertView == null) {
	            view = LayoutInflater.from(UserSecurity.this).inflate(resource, null);
 
	            holder = new ViewHolder();
	            holder.tv = (TextView) view.findViewById(R.id.tv);
	            holder.layout_line = (LinearLayout) view.findViewById(R.id.layout_line);
	            view.setTag(holder);
 
	        } else {
	            holder = (ViewHolder) view.getTag();
	        }
 
	        holder.tv.setText(s.name);
	        // The layout_line view is shown only on the "cancel" row and hidden on every question
	        // row, because recycled views keep their previous visibility.
	        if(s.id.equals("cancel")){
	        	holder.layout_line.setVisibility(View.VISIBLE); 
	        } else {
	        	holder.layout_line.setVisibility(View.GONE);
	        }
	        
	        return view;
	    }
 
	    public void setPressPostion(int position){
	        this.selection=position;
	    }
 
	    class ViewHolder {//简单的结构
	    	LinearLayout layout_line;
	        TextView tv;
	    }
 
	}
}
