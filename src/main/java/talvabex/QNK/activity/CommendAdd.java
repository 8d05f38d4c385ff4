/*
 * An Android form screen for adding or editing one commendation record: a unit name typed into a
 * text field, a grade and a content item picked from server-loaded popup lists, a date from a date
 * picker or from another screen's result, and a list of image paths managed on a separate screen.
 * BindView wires the views and sends two option-list requests. getParameters then either fetches
 * an existing record by the "id" extra or shows the empty add-mode layout. Each request runs as an
 * AsyncTask registered with AsyncTaskPool, and its JSON reply is parsed on the UI thread. Chosen
 * grade and content ids live in the views' tags, and CommendSave reads those tags together with
 * imgurls to post an add or update.
 */
package talvabex.QNK.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import talvabex.QNK.entity.Menu;
import talvabex.QNK.entity.ResponseError;
import talvabex.QNK.trans.RequestPacket;
import talvabex.QNK.trans.ResponseHandler;
import talvabex.QNK.trans.ResponsePacket;
import talvabex.QNK.trans.ServerException;
import talvabex.QNK.trans.TransServer;
import talvabex.QNK.util.AutoScrollViewPager;
import talvabex.QNK.util.ImageAdapter;
import talvabex.QNK.util.PopupButton;
import talvabex.QNK.util.Utility;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class CommendAdd extends BaseActivity implements View.OnClickListener {

	private PopupButton linearContent;
	private LinearLayout linearCommendTime;
	private TextView txtGrade,txtContent,txtCommendTime;
	private EditText txtOrgs;
	private Button btnBack,btnSubmit;
	private LayoutInflater inflater;
	/**
	 * Stays null until onCreateDialog builds the date picker, which then sets it to the current
	 * time for the dialog's initial date.
	 */
	private Calendar c = null;
	/**
	 * Record id taken from the launching intent. A null or empty value means add mode; any other
	 * value switches CommendSave to the update action and adds "id" to the request body.
	 */
	private String Id = "";
    private AutoScrollViewPager vPager;
    private LinearLayout linearMsg ;
    private ImageView ivCloseMsg,ivPicBg;
    private TextView tvMsg;
    /**
     * Set only by the detail reply. Its values "Y" and "D" lock the form, and the close button
     * checks for "Y". It is null in add mode.
     */
    String auditStatus;
    private PopupButton linearGrade;
    private LinearLayout linearOrg;
    public Button btnManagerPic;
    /**
     * Comma-separated image paths relative to the file host. The same string is sent as "imgUrls"
     * on submit, handed to ManagerPic, and replaced by ManagerPic's result or by the detail reply.
     */
    public String imgurls="";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.commendadd);
		// Views must be bound first, because getParameters and the detail reply write straight
		// into ivPicBg, vPager, linearMsg and the text fields.
		BindView();
		getParameters();
	}
    
    
	/**
	 * Looks up every view, registers this activity as the click listener, and starts both option
	 * downloads. The popups are empty until those replies arrive and call BindCommendGrade or
	 * BindCommendContent.
	 */
	@Override
	void BindView(){
		tvMsg = (TextView) findViewById(R.id.tvMsg);
		ivPicBg = (ImageView) findViewById(R.id.ivPicBg);
		btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		btnManagerPic = (Button)findViewById(R.id.btnManagerPic);
		btnManagerPic.setOnClickListener(this);
		
		txtGrade = (TextView)findViewById(R.id.txtGrade);
		txtOrgs = (EditText)findViewById(R.id.txtOrgs);
		txtContent = (TextView)findViewById(R.id.txtContent);
		txtCommendTime = (TextView)findViewById(R.id.txtCommendTime);
		
		inflater = LayoutInflater.from(this);
		
        btnSubmit = (Button)findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(this);
        
		linearGrade = (PopupButton) findViewById(R.id.linearGrade);
		linearGrade.setOnClickListener(this);
		
		linearOrg = (LinearLayout) findViewById(R.id.linearOrg);
		linearOrg.setOnClickListener(this);
		
		linearContent = (PopupButton) findViewById(R.id.linearContent);
		linearContent.setOnClickListener(this);
		
		linearCommendTime = (LinearLayout)findViewById(R.id.linearCommendTime);
		linearCommendTime.setOnClickListener(this);
		
		ivCloseMsg = (ImageView)findViewById(R.id.ivCloseMsg);
		ivCloseMsg.setOnClickListener(this);
		linearMsg = (LinearLayout) findViewById(R.id.linearMsg);
		linearMsg.setOnClickListener(this);
		
		vPager = (AutoScrollViewPager) findViewById(R.id.vPager);
		
		//在表彰类别没有初始化之前先下载数据
		loadCommendGradeData("commendGrade");
	    // Both requests are sent together, but only the grade load opens the wait dialog. Every
	    // onPostExecute calls Utility.cancelWaitDialog, so whichever reply comes back first closes
	    // it.
	    loadCommendContentData("commendContent");
	}
	private void getParameters() {
		// In add mode, without an id, the empty picture background and the message bar are shown
		// and the pager is hidden. tvMsg keeps its layout text because no status is known yet.
		this.Id = getIntent().getStringExtra("id");
		if(Id!=null && Id.length()>0 ){
			loadCommendGetData(Id);
		}else{
			ivPicBg.setVisibility(View.VISIBLE);
			vPager.setVisibility(View.GONE);
			linearMsg.setVisibility(View.VISIBLE);
		}
	}
	// 下拉框－－表彰层次
	void BindCommendGrade(final List<Menu> menuList1) {
		// Adds a "取消" entry with id "cancel" to the end of the list it is given, so the caller's
		// list grows by one. A tap on any entry whose id is "cancel" only closes the popup. Any
		// other tap writes the name into txtGrade and the id into txtGrade's tag, which
		// CommendSave checks and sends as "grade".
		View view = inflater.inflate(R.layout.popup, null);
		ListView lv = (ListView) view.findViewById(R.id.lv);
		menuList1.add(new Menu("cancel", "取消"));
		final PopupAdapter adapter1 = new PopupAdapter(this,R.layout.popup_item, menuList1);
		lv.setAdapter(adapter1);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				adapter1.setPressPostion(position);
				adapter1.notifyDataSetChanged();
				if (menuList1.get(position).id.equals("cancel")) {
					linearGrade.hidePopup();
				} else {
					txtGrade.setText(menuList1.get(position).name);
					txtGrade.setTag(menuList1.get(position).id);
					linearGrade.hidePopup();
				}
			}
		});
		linearGrade.setPopupView(view);
	}
	// 下拉框－－表彰内容
	void BindCommendContent(final List<Menu> menuList1) {
		// Same popup pattern as the grade list. The chosen id goes into txtContent's tag and is
		// sent as "content".
		View view = inflater.inflate(R.layout.popup, null);
		ListView lv = (ListView) view.findViewById(R.id.lv);
		menuList1.add(new Menu("cancel", "取消"));
		final PopupAdapter adapter1 = new PopupAdapter(this,R.layout.popup_item, menuList1);
		lv.setAdapter(adapter1);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				adapter1.setPressPostion(position);
				adapter1.notifyDataSetChanged();
				if (menuList1.get(position).id.equals("cancel")) {
					linearContent.hidePopup();
				} else {
					txtContent.setTag(menuList1.get(position).id);
					txtContent.setText(menuList1.get(position).name);
					linearContent.hidePopup();
				}
			}
		});
		linearContent.setPopupView(view);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		case 2:
			if(data != null){
				txtCommendTime.setText(data.getStringExtra("value"));
			}
			break;
		case 5:		//从管理图片界面传回来的数据
			if(data != null)
			imgurls= data.getStringExtra("imgurls");
			BindPic();
			break;	
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case 1:
			c = Calendar.getInstance();
			dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker dp, int year, int month,int dayOfMonth) {
				    // DatePicker months start at 0, hence the +1. There is no zero padding, so
				    // month index 2 and day 5 produce "3" and "5" in a "year-3-5" string.
				    txtCommendTime.setText(new StringBuilder().append(year).append("-").append((month + 1)).append("-").append(dayOfMonth).toString());
				}
			}, c.get(Calendar.YEAR), c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH));
			break;
		default:
			break;
		}
		return dialog;
	}


	@Override
	protected void onResume() {
		super.onResume();
	}
	/**
	 * Turns imgurls into pager items. Each non-empty comma-separated piece gets the host file path
	 * in front of it. For example, "a.jpg,,b.jpg" yields two images. An empty string splits into
	 * one empty piece, yields none, and so shows the placeholder instead of the pager.
	 */
	void BindPic(){
		List<ImagesEntity> listImages = new ArrayList<ImagesEntity>();
		String[] images = imgurls.split(",");
		for(String item : images){
			if(item.length()>0){
				listImages.add(new ImagesEntity(Utility.getHttpServerHostFilePath(this)+item));
			}
		}

		Utility.println("imgurls:"+imgurls);
		
		vPager.setAdapter(new ImageAdapter(this,listImages));
		int count = listImages.size();
		
		// The raw string is also kept as the pager's tag, next to the parsed adapter contents.
		vPager.setTag(imgurls);
		if(listImages.size()>0){
			vPager.setVisibility(View.VISIBLE);
			ivPicBg.setVisibility(View.GONE);
		}else{
			vPager.setVisibility(View.GONE);
			ivPicBg.setVisibility(View.VISIBLE);
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.btnSubmit:{
			CommendSave();
			break;
		}
		case R.id.linearCommendTime:{
			showDialog(1);
			break;
		}
		case R.id.ivCloseMsg:{
			// Hiding the bar always happens. The dismissal is stored through Utility only for
			// approved records ("Y"), and the detail reply reads that flag back to keep the bar
			// hidden on later visits.
			linearMsg.setVisibility(View.GONE);
			if(auditStatus!=null && auditStatus.equals("Y")){
				Utility.setTipCommendsStatus(this, true);
			}
			break;
		}
		case R.id.btnManagerPic: {		//管理图片
				Intent intent = new Intent(this, ManagerPic.class);
				intent.putExtra("imgurls", imgurls);
				startActivityForResult(intent, 5);
			break;
		}
		default:
			break;
		}
	}
	
	/**
	 * Fetches the grade option list. doInBackground returns the packet right after server.request,
	 * so the packet holds only what the handler wrote during that call: an error, or the raw body
	 * plus session id.
	 */
	class AsyncTaskCommendGrade extends AsyncTask<RequestPacket, Void, ResponsePacket>{
		@Override
		protected ResponsePacket doInBackground(RequestPacket... args){
			 RequestPacket request = args[0];
			 final ResponsePacket response = new ResponsePacket();
             TransServer server = new TransServer(Utility.getHttpServerHost(CommendAdd.this));
             server.request(request, new ResponseHandler(){
                 @Override
                 public void onError(Object source, RequestPacket request, Exception e)
                 {
                     response.Error = new ResponseError();

                         // The class is compared exactly, so only a plain ServerException maps to
                         // the server-error text. Every other exception, including subclasses, is
                         // reported as a network error.
                         if( e.getClass().equals(ServerException.class)){
                    	 	 response.Error.Code = R.string.error_ServerErr;
                    	 	 response.Error.Message = getString(R.string.error_ServerErr);
                         }else{
                    	 	 response.Error.Code = R.string.error_NetWorkErr;
                    	 	 response.Error.Message = getString(R.string.error_NetWorkErr);
                         }
                  }

                 @Override
                 public void onReceive(
                         Object source
                         , RequestPacket request
                         , String responseHtml
                         , String sessionId)
                 {
                     // An error parsed out of the body takes precedence. The raw body and session
                     // are stored only when parseJson finds no error.
                     response.Error = ResponseError.parseJson(responseHtml);
                     if( response.Error == null )
                     {
                         response.ResponseHTML = responseHtml;
                         response.SessionId    = sessionId;
                     }
                 }
             });
             return response;
		}
		@Override
		protected void onPostExecute(final ResponsePacket response){
			if( response.Error != null ){
				Utility.showToast(CommendAdd.this, response.Error.Message,Toast.LENGTH_LONG);
			}else{
				JSONParser parser = new JSONParser();
				try {
					Object responseJson = parser.parse( response.ResponseHTML );
					JSONObject result = (JSONObject)responseJson;
					
					if( result.get("code").toString().equals(getString(R.string.Response_Code_Success)) ){
						// If "data" is absent, the grade popup is never bound and stays without
						// entries. An empty array still binds a popup that holds only the cancel
						// entry.
						if(result.get("data")!=null){
							JSONArray items = (JSONArray)result.get("data");
							ArrayList<Menu> listItems = new ArrayList<Menu>();
							if( items != null ){
								for (int k = 0 ; k < items.size(); ++k){
									JSONObject itemList = (JSONObject)items.get(k);
									// Each array element must have "sid" and "name". Their
									// toString values become the Menu id and label.
									Menu entity = new Menu(itemList.get("sid").toString(),itemList.get("name").toString());
									listItems.add(entity);
								}
							}
							BindCommendGrade(listItems);
						}
					}else{
						// A non-success code is passed to Utility.gotoError, and the reply's "msg"
						// is also shown as a toast.
						Utility.gotoError(CommendAdd.this, result.get("code").toString());
						Utility.showToast(CommendAdd.this, result.get("msg").toString(),Toast.LENGTH_LONG);
					}
				} catch (ParseException e) {
					Utility.showToast(CommendAdd.this, R.string.error_ServerErr, Toast.LENGTH_LONG);
					e.printStackTrace();
				}
			}
			// These run after every branch, including the error paths, so the dialog closes and
			// the pool releases this task.
			Utility.cancelWaitDialog();
			AsyncTaskPool.finishTask(this);
		}
		 
		@Override
		protected void onCancelled(){
			 super.onCancelled();
			 Utility.println("AsyncTaskCommendGrade Canceled");
		}
	}
	
	/**
	 * Same request, parse and cleanup flow as AsyncTaskCommendGrade, but the parsed list goes to
	 * BindCommendContent.
	 */
	class AsyncTaskCommendContent extends AsyncTask<RequestPacket, Void, ResponsePacket>{
		@Override
		protected ResponsePacket doInBackground(RequestPacket... args){
			 RequestPacket request = args[0];
			 final ResponsePacket response = new ResponsePacket();
             TransServer server = new TransServer(Utility.getHttpServerHost(CommendAdd.this));
             server.request(request, new ResponseHandler(){
                 @Override
                 public void onError(Object source, RequestPacket request, Exception e)
                 {
                     response.Error = new ResponseError();

                         if( e.getClass().equals(ServerException.class)){
                    	 	 response.Error.Code = R.string.error_ServerErr;
                    	 	 response.Error.Message = getString(R.string.error_ServerErr);
                         }else{
                    	 	 response.Error.Code = R.string.error_NetWorkErr;
                    	 	 response.Error.Message = getString(R.string.error_NetWorkErr);
                         }
                  }

                 @Override
                 public void onReceive(
                         Object source
                         , RequestPacket request
                         , String responseHtml
                         , String sessionId)
                 {
                     response.Error = ResponseError.parseJson(responseHtml);
                     if( response.Error == null )
                     {
                         response.ResponseHTML = responseHtml;
                         response.SessionId    = sessionId;
                     }
                 }
             });
             return response;
		}
		@Override
		protected void onPostExecute(final ResponsePacket response){
			if( response.Error != null ){
				Utility.showToast(CommendAdd.this, response.Error.Message,Toast.LENGTH_LONG);
			}else{
				JSONParser parser = new JSONParser();
				try {
					Object responseJson = parser.parse( response.ResponseHTML );
					JSONObject result = (JSONObject)responseJson;
					
					if( result.get("code").toString().equals(getString(R.string.Response_Code_Success)) ){
						if(result.get("data")!=null){
							JSONArray items = (JSONArray)result.get("data");
							ArrayList<Menu> listItems = new ArrayList<Menu>();
							if( items != null ){
								for (int k = 0 ; k < items.size(); ++k){
									JSONObject itemList = (JSONObject)items.get(k);
									Menu entity = new Menu(itemList.get("sid").toString(),itemList.get("name").toString());
									listItems.add(entity);
								}
							}
							BindCommendContent(listItems);
						}
					}else{
						Utility.gotoError(CommendAdd.this, result.get("code").toString());
						Utility.showToast(CommendAdd.this, result.get("msg").toString(),Toast.LENGTH_LONG);
					}
				} catch (ParseException e) {
					Utility.showToast(CommendAdd.this, R.string.error_ServerErr, Toast.LENGTH_LONG);
					e.printStackTrace();
				}
			}
			Utility.cancelWaitDialog();
			AsyncTaskPool.finishTask(this);
			
		}
		 
		@Override
		protected void onCancelled(){
			 super.onCancelled();
			 Utility.println("AsyncTaskCommendContent Canceled");
		}
	}
	/**
	 * Holds the last grade task so a second call can detect that one is still running.
	 */
	AsyncTaskCommendGrade taskCommendGrade = null;
	/**
	 * Skips the call while the previous grade task is RUNNING. Otherwise it sends {"optionType":
	 * optionType} to the options action with the stored session id.
	 */
	private void loadCommendGradeData(String optionType){
		if(taskCommendGrade!=null && taskCommendGrade.getStatus().equals(AsyncTask.Status.RUNNING)){
			Utility.println("taskCommendGrade is busy");
			return;
		}else{
		    
		    Map<String, String> jsonMap = new HashMap<String, String>();
		    jsonMap.put("optionType", optionType);
			
			String jsonData = JSONObject.toJSONString(jsonMap);
			Utility.println(jsonData);
			RequestPacket request = new RequestPacket();
			request.action = getString(R.string.action_options);
			request.body = jsonData;
			request.sessionId = Utility.getTicket(this).SessionId;
			
			// AsyncTaskPool.addTask can return null. In that case no dialog is shown and no
			// request is sent.
			taskCommendGrade = (AsyncTaskCommendGrade) AsyncTaskPool.addTask(new AsyncTaskCommendGrade());
			if(taskCommendGrade != null) {
				Utility.showWaitDialog(this, R.string.alert_wait,taskCommendGrade);
				taskCommendGrade.execute(request);
			}
		}
	}
	
	AsyncTaskCommendContent taskCommendContent = null;
	/**
	 * Same guard and request shape as loadCommendGradeData, but no wait dialog is opened.
	 */
	private void loadCommendContentData(String optionType){
		if(taskCommendContent!=null && taskCommendContent.getStatus().equals(AsyncTask.Status.RUNNING)){
			Utility.println("taskCommendContent is busy");
			return;
		}else{
		    Map<String, String> jsonMap = new HashMap<String, String>();
		    jsonMap.put("optionType", optionType);
			
			String jsonData = JSONObject.toJSONString(jsonMap);
			Utility.println(jsonData);
			RequestPacket request = new RequestPacket();
			request.action = getString(R.string.action_options);
			request.body = jsonData;
			request.sessionId = Utility.getTicket(this).SessionId;
			
			taskCommendContent = (AsyncTaskCommendContent) AsyncTaskPool.addTask(new AsyncTaskCommendContent());
			if(taskCommendContent != null) {
				taskCommendContent.execute(request);
			}
		}
	}
	
	/**
	 * Posts the add or update request. The reply's data is not read: a success code just closes
	 * the screen with finish(), and any failure keeps the form open with a toast.
	 */
	class AsyncTaskCommendAdd extends AsyncTask<RequestPacket, Void, ResponsePacket>
	{
		@Override
		protected ResponsePacket doInBackground(RequestPacket... args){
			 RequestPacket request = args[0];
			 final ResponsePacket response = new ResponsePacket();
			 TransServer server = new TransServer(Utility.getHttpServerHost(CommendAdd.this));
             server.request(request, new ResponseHandler(){
                 @Override
                 public void onError(Object source, RequestPacket request, Exception e)
                 {
                     response.Error = new ResponseError();

                         if( e.getClass().equals(ServerException.class)){
                    	 	 response.Error.Code = R.string.error_ServerErr;
                    	 	 response.Error.Message = getString(R.string.error_ServerErr);
                         }else{
                    	 	 response.Error.Code = R.string.error_NetWorkErr;
                    	 	 response.Error.Message = getString(R.string.error_NetWorkErr);
                         }
                  }

                 @Override
                 public void onReceive(
                         Object source
                         , RequestPacket request
                         , String responseHtml
                         , String sessionId)
                 {
                     response.Error = ResponseError.parseJson(responseHtml);
                     if( response.Error == null )
                     {
                         response.ResponseHTML = responseHtml;
                         response.SessionId    = sessionId;
                     }
                 }
             });
             return response;
		}
	 
		@Override
		protected void onPostExecute(final ResponsePacket response)
		{
			if( response.Error != null ){
				Utility.showToast(CommendAdd.this, response.Error.Message,Toast.LENGTH_LONG);
			}else{
				JSONParser parser = new JSONParser();
				try {
					Object responseJson = parser.parse( response.ResponseHTML );
					JSONObject result = (JSONObject)responseJson;

					if( result.get("code").toString().equals(getString(R.string.Response_Code_Success)) ){
						finish();
					}else{
						Utility.gotoError(CommendAdd.this, result.get("code").toString());
						Utility.showToast(CommendAdd.this, result.get("msg").toString(),Toast.LENGTH_LONG);
					}
				} catch (ParseException e) {
					Utility.showToast(CommendAdd.this, R.string.error_ServerErr, Toast.LENGTH_LONG);
					e.printStackTrace();
				}
			}
		    Utility.cancelWaitDialog();
		    AsyncTaskPool.finishTask(this);
		}
		
		@Override
		protected void onCancelled(){
			 super.onCancelled();
			 Utility.println("AsyncTaskCommendAdd Canceled");
		}
	 }
	AsyncTaskCommendAdd taskCommendAdd = null;
	/**
	 * Checks the fields in a fixed order: unit, grade tag, content tag, then time. Only the first
	 * failure produces a toast, and nothing is sent.
	 */
	private void CommendSave() {
		if (txtOrgs.getText().length() <= 0) {
			Utility.showToast(this, "请输入表彰单位", Toast.LENGTH_LONG);
		}else if (txtGrade.getTag() == null || txtGrade.getTag().toString().length() <= 0) {
			Utility.showToast(this, "请选择表彰层次", Toast.LENGTH_LONG);
		} else if (txtContent.getTag() == null|| txtContent.getTag().toString().length() <= 0) {
			Utility.showToast(this, "请选择表彰内容", Toast.LENGTH_LONG);
		} else if(txtCommendTime.getText().length()<= 0 || txtCommendTime.getText().equals("点击修改")){
			Utility.showToast(this, "请输入表彰时间", Toast.LENGTH_LONG);
		} else {
			// A submit tap while a previous save is still RUNNING does nothing, which blocks
			// double posting.
			if(taskCommendAdd!=null && taskCommendAdd.getStatus().equals(AsyncTask.Status.RUNNING)){
				Utility.println("taskCommendAdd is busy");
				return;
			}else{
				// Body keys are grade, org, content, commendTime and imgUrls, plus id only in edit
				// mode. Grade and content send the tag ids, not the visible names.
				Map<String, String> jsonMap = new HashMap<String, String>();
				jsonMap.put("grade", txtGrade.getTag().toString());
				jsonMap.put("org", txtOrgs.getText().toString());
				jsonMap.put("content", txtContent.getTag().toString());
				jsonMap.put("commendTime", txtCommendTime.getText().toString());
				jsonMap.put("imgUrls", imgurls);
				if(Id!=null && Id.length()>0 ){
					jsonMap.put("id", Id);
				}
				
				String jsonData = JSONObject.toJSONString(jsonMap);
				Utility.println(jsonData);
				
				RequestPacket request = new RequestPacket();
				// The same Id test picks the action: update when editing, add otherwise.
				if(Id!=null && Id.length()>0 ){
					request.action = getString(R.string.action_member_commendUpdate);
				}else{
					request.action = getString(R.string.action_member_commendAdd);
				}
				request.body = jsonData;
				request.sessionId = Utility.getTicket(CommendAdd.this).SessionId;
				taskCommendAdd = (AsyncTaskCommendAdd) AsyncTaskPool.addTask(new AsyncTaskCommendAdd());
				if(taskCommendAdd != null) {
					Utility.showWaitDialog(this, R.string.alert_wait,taskCommendAdd);
					taskCommendAdd.execute(request);
				}
			}
		}
	}
	
	//表彰详情下载
	class AsyncTaskCommendGet extends AsyncTask<RequestPacket, Void, ResponsePacket>{
		@Override
		protected ResponsePacket doInBackground(RequestPacket... args){
			 RequestPacket request = args[0];
			 final ResponsePacket response = new ResponsePacket();
			 TransServer server = new TransServer(Utility.getHttpServerHost(CommendAdd.this));
			 server.request(request, new ResponseHandler(){
				 @Override
				 public void onError(Object source, RequestPacket request, Exception e){
					 response.Error = new ResponseError();
					 if( e.getClass().equals(ServerException.class)){
						 response.Error.Code = R.string.error_ServerErr;
						 response.Error.Message = getString(R.string.error_ServerErr);
					 }else{
						 response.Error.Code = R.string.error_NetWorkErr;
						 response.Error.Message = getString(R.string.error_NetWorkErr);
					 }
				 }

				 @Override
				 public void onReceive(Object source, RequestPacket request,String responseHtml, String sessionId){
					 response.Error = ResponseError.parseJson(responseHtml);
					 if( response.Error == null ){
						 response.ResponseHTML = responseHtml;
						 response.SessionId    = sessionId;
					 }
				 }
			});
			 return response;
		}
		@Override
		protected void onPostExecute(final ResponsePacket response){
			if( response.Error != null ){
				Utility.showToast(CommendAdd.this, response.Error.Message,Toast.LENGTH_LONG);
			}else{
				JSONParser parser = new JSONParser();
				try {
					Object responseJson = parser.parse( response.ResponseHTML );
					JSONObject result = (JSONObject)responseJson;
					if(result.get("code").toString().equals(getString(R.string.Response_Code_Success))){
						if(result.get("data")!=null){
							JSONObject item = (JSONObject) result.get("data");
							if(item!=null) {
								// Each text field gets its display text, and each tag gets its id.
								// CommendSave sends the tags, so a resubmit keeps the stored ids.
								txtContent.setText(item.get("contentText")!=null?item.get("contentText").toString():"");
								txtContent.setTag(item.get("content")!=null?item.get("content").toString():"");
								txtGrade.setText(item.get("gradeText")!=null?item.get("gradeText").toString():"");
								txtGrade.setTag(item.get("grade")!=null?item.get("grade").toString():"");
								
								txtOrgs.setText(item.get("org")!=null?item.get("org").toString():"");
								txtCommendTime.setText(item.get("commendTime")!=null?item.get("commendTime").toString():"");
								// Because of the "" fallback, auditStatus is never null past this
								// line. The status line is therefore always written, even for
								// values other than "Y" and "D", which leave the form editable.
								auditStatus = item.get("auditStatus")!=null?item.get("auditStatus").toString():"";
								if(auditStatus!=null){
									// "Y" locks every input and hides submit and picture
									// management. The message bar appears only until the user has
									// dismissed it once.
									if(auditStatus.equals("Y")){
										btnSubmit.setVisibility(View.GONE);
										btnManagerPic.setVisibility(View.GONE);
										txtOrgs.setEnabled(false);
										linearContent.setEnabled(false);
										linearGrade.setEnabled(false);
										linearCommendTime.setEnabled(false);
										
										if(Utility.getTipCommendsStatus(CommendAdd.this)){
											linearMsg.setVisibility(View.GONE);
										}else{
											linearMsg.setVisibility(View.VISIBLE);
										}
									}else if(auditStatus.equals("D")){
										btnSubmit.setVisibility(View.GONE);
										btnManagerPic.setVisibility(View.GONE);
										linearMsg.setVisibility(View.VISIBLE);
										
										linearContent.setEnabled(false);
										linearGrade.setEnabled(false);
										linearCommendTime.setEnabled(false);
										txtOrgs.setEnabled(false);
									}
									CommendsEntity entity = new CommendsEntity();
									entity.auditStatus = auditStatus;
									// A throwaway entity is used only to turn the status code into
									// its display text.
									tvMsg.setText("当前状态为："+ entity.getStatusText());
								}
								// A non-empty imgUrls replaces imgurls and redraws the pager
								// through BindPic. Otherwise the placeholder is shown, and imgurls
								// keeps its current value.
								if(item.get("imgUrls")!=null && item.get("imgUrls").toString().length()>0){
									vPager.setVisibility(View.VISIBLE);
									ivPicBg.setVisibility(View.GONE);
									imgurls = item.get("imgUrls").toString();
									BindPic();
								}else{
									vPager.setVisibility(View.GONE);
									ivPicBg.setVisibility(View.VISIBLE);
								}
							}
						}
					}else{
						Utility.gotoError(CommendAdd.this, result.get("code").toString());
						Utility.showToast(CommendAdd.this, result.get("msg").toString(),Toast.LENGTH_LONG);
					}
				} catch (ParseException e) {
					Utility.showToast(CommendAdd.this, R.string.error_ServerErr, Toast.LENGTH_LONG);
					e.printStackTrace();
				}
			}
			Utility.cancelWaitDialog();
			AsyncTaskPool.finishTask(this);
		}
		 
		@Override
		protected void onCancelled(){
			 super.onCancelled();
			 Utility.println("AsyncTaskCommendGet Canceled");
		}
	}
	AsyncTaskCommendGet taskCommendGet = null;
	/**
	 * Fetches one record by id with the same busy guard as the other loaders. No wait dialog is
	 * opened, though onPostExecute still calls cancelWaitDialog.
	 */
	private void loadCommendGetData(String id){
		if(taskCommendGet!=null && taskCommendGet.getStatus().equals(AsyncTask.Status.RUNNING)){
			Utility.println("taskCommendGet is busy");
			return;
		}else{
			Map<String, String> jsonMap = new HashMap<String, String>();
			jsonMap.put("id", id);
			String jsonData = JSONObject.toJSONString(jsonMap);
			Utility.println(jsonData);
			RequestPacket request = new RequestPacket();
			request.action = getString(R.string.action_member_commendGet);
			request.body = jsonData;
			request.sessionId = Utility.getTicket(this).SessionId;
			taskCommendGet = (AsyncTaskCommendGet) AsyncTaskPool.addTask(new AsyncTaskCommendGet());
			if(taskCommendGet != null) {
				taskCommendGet.execute(request);
			}
		}
	}
	
	/**
 	* 弹出框适配器
 	*/
	public class PopupAdapter extends BaseAdapter {
		/**
		 * Holds the same list object that the Bind methods pass in, with the cancel entry already
		 * appended, so getCount includes that entry.
		 */
		private List<Menu> list;
		private int resource;
		private int selection;

		public PopupAdapter(Context context, int resource,List<Menu> objects) {
			super();
			initParams(resource, objects);
		}

		private void initParams(int resource, List<Menu> objects) {
			this.resource = resource;
			// Starts at -1. setPressPostion overwrites it with the tapped row.
			this.selection = -1;
			this.list = objects;
		}

		@Override
		public Object getItem(int position) {
			// An index past the end returns null instead of throwing.
			return (position < list.size() ? list.get(position) : null);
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
			// A new row is inflated only when no recycled view is supplied. The ViewHolder in the
			// tag saves looking the children up again.
			if (convertView == null) {
				view = LayoutInflater.from(CommendAdd.this).inflate(resource,null);
				holder = new ViewHolder();
				holder.tv = ((TextView) view.findViewById(R.id.tv));
				holder.layout_line = (LinearLayout) view.findViewById(R.id.layout_line);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}

			holder.tv.setText(s.name);
			// The separator line is shown only on the cancel row and hidden on every other row.
			// Recycled rows need it reset both ways.
			if(s.id.equals("cancel")){
				holder.layout_line.setVisibility(View.VISIBLE);
			} else {
				holder.layout_line.setVisibility(View.GONE);
			}
			return view;
		}

		public void setPressPostion(int postion) {
			this.selection = postion;
		}

		class ViewHolder {
			TextView tv;
			LinearLayout layout_line;
		}
	}

}
