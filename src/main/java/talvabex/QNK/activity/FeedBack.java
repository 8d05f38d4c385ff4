/*
 * Collects a feedback category and a message of up to 140 characters and submits them to the
 * server in the background. BindView wires the buttons, a live character counter on the text box,
 * and a popup list whose chosen label is written into the type field's text and tag. Pressing
 * submit runs feedBack, which checks the tag and the text, builds a JSON body carrying the session
 * id, and starts an AsyncTaskFeedback through AsyncTaskPool under a wait dialog. The task's
 * onPostExecute reports the outcome, closes the activity on success, and releases the dialog and
 * the pool slot.
 */
package talvabex.QNK.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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

import org.json.simple.JSONObject;

public class FeedBack extends BaseActivity  implements android.view.View.OnClickListener {
	private Button btnBack;
	private Button btnSubmit;
	private PopupButton linearfeedbackType;
	private LayoutInflater inflater;
	private EditText txtValue;
	/**
	 * Rewrites the counter after every edit as the current length over 140, so 12 typed characters
	 * show "12/140"; the watcher only reports and does not block longer input, which feedBack
	 * rejects at submit time.
	 */
	private TextWatcher textWatcher = new TextWatcher() { 
		@Override  
	    public void afterTextChanged(Editable s) {}
	    @Override  
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}          
	    @Override  
	    public void onTextChanged(CharSequence s, int start, int before, int count) {        
	    	tvNumber.setText(new StringBuilder(String.valueOf(txtValue.getText().length())).append("/140").toString());
	    }  
	};  	
	private TextView tvNumber;
	private TextView txtFeedBackType;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);	
		BindView();
	}
	
	@Override
	void BindView() {
		btnSubmit= (Button)findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(this);	
		
		btnBack= (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);	
		
		linearfeedbackType=(PopupButton)findViewById(R.id.linearfeedbackType);		
		inflater = LayoutInflater.from(this);
		
		txtValue=(EditText)findViewById(R.id.txtValue);  
		// The watcher reads tvNumber, which is assigned a few lines below; this works because it
		// fires only on later edits, after BindView has finished.
		txtValue.addTextChangedListener(textWatcher);  		
		
        tvNumber=(TextView)findViewById(R.id.tvNumber);        
        //关联textview下方菜单按钮
        txtFeedBackType=(TextView) findViewById(R.id.txtFeedBackType);
        // The popup content is inflated without a parent and handed to the PopupButton at the end
        // of BindView through setPopupView.
        View contentView = inflater.inflate(R.layout.popup, null);	        

        ListView lv = (ListView) contentView.findViewById(R.id.lv);	        
        // Each Menu pairs an id with a display name; the "cancel" id marks the row that only
        // closes the popup and, in the adapter, the only row showing the separator line.
        final List<Menu> menuList = new ArrayList<Menu>();
        menuList.add(new Menu("1", "功能意见"));
        menuList.add(new Menu("2", "页面意见"));
        menuList.add(new Menu("3", "新需求\t"));
        menuList.add(new Menu("4", "操作意见"));
        menuList.add(new Menu("cancel", "取消"));	        
        final PopupAdapter adapter=new PopupAdapter(this,R.layout.popup_item,menuList);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(
                new android.widget.AdapterView.OnItemClickListener(){	                	
            		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {	                		
            			// Records the pressed row in the adapter and redraws the list before
            			// acting on the choice.
            			adapter.setPressPostion(position);
            			adapter.notifyDataSetChanged();
            			if(menuList.get(position).id.equals("cancel"))
            			{
            				linearfeedbackType.hidePopup();
            			}
            			else
            			{
            				//当你选中功能意见，页面意见之类的，就会显示在线性布局按钮的内部
            				txtFeedBackType.setText(menuList.get(position).name);
            				// The tag holds the chosen label, and feedBack both checks and sends
            				// the tag, so the label text, not the numeric id, becomes the
            				// feedbackType value.
            				txtFeedBackType.setTag(menuList.get(position).name);
            				linearfeedbackType.hidePopup();
            			}

    				}	                	
                	
                }
        );        

        linearfeedbackType.setPopupView(contentView);
	}  
    void feedBack()
    {    	
    	// A tap while the previous submission is still running is ignored, so repeated taps send
    	// at most one request at a time.
    	if (taskFeedback != null) {
			if (taskFeedback.getStatus().equals(AsyncTask.Status.RUNNING)) {
				Utility.println("taskFeedback is busy");
				return;
			}
		}
		
    	// The tag stays null until a non-cancel row is picked from the popup.
    	if(txtFeedBackType.getTag()==null || txtFeedBackType.getTag().toString().length()<=0 )
    	{
    		Utility.showToast(this, "请选择反馈类型", Toast.LENGTH_LONG);
    		return;
    	}
    	if(txtValue.getText() == null || txtValue.getText().toString().length()<=0 )
    	{
    		Utility.showToast(this, "请输入您的意见", Toast.LENGTH_LONG);
    		return;
    	}    	
    	// Same limit the counter shows: 140 characters pass, 141 are refused with a toast.
    	if(txtValue.getText().length()>140 )
    	{
    		Utility.showToast(this, "请输入您的意见字数太多，请不要超过140个字符！", Toast.LENGTH_LONG);
    		return;
    	} 		
		
		Map<String, String> jsonMap = new HashMap<String, String>();
		jsonMap.put("feedbackType", txtFeedBackType.getTag().toString());
		jsonMap.put("content", txtValue.getText().toString());
		// json-simple turns the two-entry map into a JSON object with the keys feedbackType and
		// content.
		String jsonData = JSONObject.toJSONString(jsonMap);
		Utility.println(jsonData);
		RequestPacket request = new RequestPacket();
		request.action = getString(R.string.action_feedback);// 接口方法
		request.body = jsonData;
		request.sessionId = Utility.getTicket(this).SessionId;

		// The pool may refuse the task and return null; the wait dialog is shown before that
		// check, so the null branch closes it again.
		taskFeedback = (AsyncTaskFeedback) AsyncTaskPool.addTask(new AsyncTaskFeedback());
		Utility.showWaitDialog(this, R.string.alert_wait, taskFeedback);
		if (taskFeedback == null) {
			Utility.cancelWaitDialog();
			return;
		}
		taskFeedback.execute(request);
    }
    
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {       
	       Utility.println("onActivityResult:"+requestCode);
	}
	/**
	 * Keeps the last started task so feedBack can tell whether one is still running.
	 */
	AsyncTaskFeedback taskFeedback = null;
	public void onClick(View v) {
		switch(v.getId())
		{
			case R.id.btnBack://后退
				finish();
				break;
			case R.id.btnSubmit://提交
				feedBack();
				break;				
			default:
				break;
		}		
	}
	
	
	/* 意见反馈 */
	class AsyncTaskFeedback extends AsyncTask<RequestPacket, Void, ResponsePacket> {
		/**
		 * Runs off the UI thread; the response object is filled in by whichever handler callback
		 * fires and is returned once request returns.
		 */
		protected ResponsePacket doInBackground(RequestPacket... args) {
			RequestPacket request = args[0];
			final ResponsePacket response = new ResponsePacket();
			TransServer server = new TransServer(Utility.getHttpServerHost(FeedBack.this));
			server.request(request, new ResponseHandler() {
				@Override
				public void onError(Object source, RequestPacket req, Exception error) {
					response.Error = new ResponseError();
					// Exact class comparison, so a subclass of ServerException falls into the
					// network branch; Code stores the string resource id and Message its text.
					if (error.getClass().equals(ServerException.class)) {
						response.Error.Code = R.string.error_ServerErr;
						response.Error.Message = getString(R.string.error_ServerErr);
					} else {
						response.Error.Code = R.string.error_NetWorkErr;
						response.Error.Message = getString(R.string.error_NetWorkErr);
					}
				}

				@Override
				public void onReceive(Object source, RequestPacket req, String resp, String sessionId) {
					// A null result from parseJson is taken as success, and only then are the raw
					// body and session id kept.
					response.Error = ResponseError.parseJson(resp);
					if (response.Error == null) {
						response.ResponseHTML = resp;
						response.SessionId = sessionId;
					}
				}
			});
			return response;
		}

		/**
		 * Runs on the UI thread; in both branches the wait dialog is closed and the task is
		 * returned to the pool.
		 */
		protected void onPostExecute(final ResponsePacket response) {
			if (response.Error != null) {
				Utility.showToast(FeedBack.this, response.Error.Message, Toast.LENGTH_LONG);
			} else {
				Utility.showToast(FeedBack.this, "提交成功", Toast.LENGTH_LONG);
				finish();
			}
			Utility.cancelWaitDialog();
			AsyncTaskPool.finishTask(this);
		} 

		
		protected void onCancelled() {
			super.onCancelled();
			Utility.println("AsyncTaskFeedback Canceled");
		}
	}
	
	/**
	 * Lists the popup menu entries, one popup_item row per Menu, drawing only the name and the
	 * separator.
	 */
	public class PopupAdapter extends BaseAdapter 
	{
		private List<Menu> list;	
		private int resource;
		private int selection;
		
		public PopupAdapter(Context context, int resource, List<Menu> objects) 
		{
			initParams(resource,objects);					
		}	
		
		private void initParams( int resource, List<Menu> objects)
		{
				this.resource=resource;
				selection=-1;
				list=objects;
		}		
		@Override
		public Object getItem(int position)
		{
            // Only the upper bound is checked; a position past the end yields null.
            if (position < list.size()) 
            {    
                return list.get(position);
            }           
            return null;
		}

		@Override
		public int getCount() {

			return list.size();
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			//笔记：口诀 ：返回，构建，知缓存，取控件，调数据
	            Menu menu=(Menu) getItem(position);
	            View view;
	            ViewHolder holder;
	            // A recycled row reuses its ViewHolder from the view tag, saving repeated
	            // inflation and findViewById lookups while scrolling.
	            if (convertView == null) 
	            {
	                view = LayoutInflater.from(FeedBack.this).inflate(resource, null);
	                holder = new ViewHolder();
	                holder.tv= (TextView) view.findViewById(R.id.tv);
	                holder.layout_line=(LinearLayout) view.findViewById(R.id.layout_line);
	                view.setTag(holder);
	            } else {
	                view =convertView;
	                holder = (ViewHolder) view.getTag();
	            }
	            holder.tv.setText(menu.name);
	            // Visibility is set in both branches because a recycled row keeps whatever
	            // visibility it had for its previous item.
	            if(menu.id.equals("cancel"))
	            {
	            	holder.layout_line.setVisibility(View.VISIBLE);
	            }
	            else
	            {
	            	holder.layout_line.setVisibility(View.GONE);
	            }
	            return view;			
		}
		/**
		 * Stores the pressed position; the item click handler calls this before
		 * notifyDataSetChanged.
		 */
		public void setPressPostion(int position)
		{
			selection=position; 
		}
		  class ViewHolder {
	          TextView tv;
	          LinearLayout layout_line;
	     	}
	}	
}
