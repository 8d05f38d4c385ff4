/*
 * Shows a form for creating or editing one punishment record: the issuing organisation, a grade, a
 * content item, a date and a set of images, which it sends to the server as an add or an update.
 * onCreate inflates the layout, then BindView wires the widgets and starts two option requests,
 * then getParameters loads an existing record when an "id" extra is present. Each option reply
 * fills a popup list, and the chosen item's id is stored as the tag of its TextView. Submit
 * validates those tags and texts and posts them. Every server call runs in its own AsyncTask
 * field, obtained from AsyncTaskPool and handed back through finishTask when it completes.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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

/**
 * Activity that handles every click itself through the OnClickListener switch in onClick.
 */
public class PunishesAdd extends BaseActivity implements OnClickListener {

	private Button btnBack,btnSubmit;//返回按钮,提交按钮
	public Button btnManagerPic;
	private TextView txtGrade,txtContent,txtPunishesTime;
	private EditText txtOrgs;
	private TextView tvMsg;
	
	/**
	 * Dropdown triggers whose popup views are built only after the matching option request
	 * returns, so before that they have no list to show.
	 */
	private PopupButton linearGrade,linearContent;//处罚层次,处罚内容
	private LinearLayout linearOrg,linearPunishesTime;//处罚单位,处罚时间
	private LinearLayout linearMsg;//状态提醒
	/**
	 * ivPicBg is the placeholder shown instead of vPager whenever there are no images to display.
	 */
	private ImageView ivCloseMsg,ivPicBg;//关闭状态提醒,图片背景
	private AutoScrollViewPager vPager;

	private LayoutInflater inflater;
	/**
	 * Refilled each time the date dialog is created, only to give the picker its starting year,
	 * month and day.
	 */
	private Calendar c = null;
	
	/**
	 * Empty by default and replaced in getParameters by the "id" extra, which may be null. A
	 * non-empty value switches submission from add to update and adds "id" to the body.
	 */
	private String Id="";//处罚记录编号
	/**
	 * Filled only from the detail reply; "Y" or "D" lock the form, and "Y" also decides whether
	 * closing the notice is remembered.
	 */
	String auditStatus;

	/**
	 * Comma-separated relative image paths. It goes to ManagerPic, comes back from it, is sent as
	 * "imgUrls", and BindPic prefixes each path with the file host.
	 */
	public String imgurls = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// The layout must be set before BindView, because every findViewById there reads from it.
		setContentView(R.layout.punishesadd);
		
		// BindView runs before getParameters because getParameters changes the visibility of
		// ivPicBg and vPager, which are only assigned here.
		BindView();
		
		getParameters();
	}

	@Override
	void BindView() {
		tvMsg = (TextView) findViewById(R.id.tvMsg);

		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);

		txtGrade = (TextView) findViewById(R.id.txtGrade);
		txtOrgs = (EditText) findViewById(R.id.txtOrgs);
		txtContent = (TextView) findViewById(R.id.txtContent);
		txtPunishesTime = (TextView) findViewById(R.id.txtPunishTime);
		
		inflater = LayoutInflater.from(PunishesAdd.this); 

		btnSubmit = (Button) findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(this);

		linearGrade = (PopupButton) findViewById(R.id.linearGrade);
		linearGrade.setOnClickListener(this);
		
		linearOrg = (LinearLayout) findViewById(R.id.linearOrg);
		linearOrg.setOnClickListener(this);
		
		linearContent = (PopupButton) findViewById(R.id.linearContent);
		linearContent.setOnClickListener(this);
		
		linearPunishesTime = (LinearLayout) findViewById(R.id.linearPunishesTime);
		linearPunishesTime.setOnClickListener(this);
		
		ivCloseMsg = (ImageView) findViewById(R.id.ivCloseMsg);
		ivCloseMsg.setOnClickListener(this);
		
		linearMsg = (LinearLayout) findViewById(R.id.linearMsg);
		linearMsg.setOnClickListener(this);
		
		// Both lists use the same options action and differ only in optionType; each reply builds
		// its own popup through BindPunishesGrade or BindPunishesContent.
		loadPunishesGradeData("punishGrade");
		
		loadPunishesContentData("punishContent");
		
		//图片管理
		ivPicBg = (ImageView) findViewById(R.id.ivPicBg);
		btnManagerPic = (Button) findViewById(R.id.btnManagerPic);
		btnManagerPic.setOnClickListener(this);
		
		vPager = (AutoScrollViewPager) findViewById(R.id.vPager);
		// Stops automatic paging so images change only when the user swipes.
		vPager.stopAutoScroll();
	}

	
	private void getParameters(){
		
		// getStringExtra gives null when no extra was passed, so the null check comes before the
		// length check.
		Id = this.getIntent().getStringExtra("id");
		if(Id != null && Id.length() >0)
		{
			loadPunishesGetData(Id);
		}
		else
		{
			// New record: no images yet, so the placeholder is shown.
			ivPicBg.setVisibility(View.VISIBLE);
			vPager.setVisibility(View.GONE);
		}
	}
	
	 /**
	  * Builds the grade popup from the option list. The chosen name becomes the visible text of
	  * txtGrade and the chosen id becomes its tag, which PunishesSave later validates and sends as
	  * "grade".
	  */
	 void BindPunishesGrade(List<Menu> menuList){
		 // 加载布局
		 final List<Menu> menuList1 = menuList;
		 // The same list object is captured by the item listener below, so positions clicked there
		 // line up with the rows the adapter draws.
		 View view = inflater.inflate(R.layout.popup, null); 
		    // 弹出菜单列表
		 ListView lv = (ListView)view.findViewById(R.id.lv);

		 //设置取消
		 menuList1.add(new Menu("cancel", "取消"));

		 final PopupAdapter adapter = new PopupAdapter(this, R.layout.popup_item, menuList);
		 lv.setAdapter(adapter);
		 lv.setOnItemClickListener(new OnItemClickListener() {
		     @Override
		     public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		         adapter.setPressPostion(position);
		         adapter.notifyDataSetChanged(); 
		         
		         if(menuList1.get(position).id.equals("cancel"))
		         {
		        	 linearGrade.hidePopup();
		         }
		         else
		         {
		        	 // Name for display, id in the tag. For example, an item with sid "2" and name
		        	 // "X" shows "X" and submits "2".
		        	 txtGrade.setText(menuList1.get(position).name);
		        	 txtGrade.setTag(menuList1.get(position).id);
		         
		        	 linearGrade.hidePopup();
		         }
		     }
		 });
		 // Until this runs, linearGrade has no popup content.
		 linearGrade.setPopupView(view);
	 }

	/**
	 * Same construction as BindPunishesGrade, but the choice is written to txtContent and later
	 * sent as "content".
	 */
	void BindPunishesContent(List<Menu> menuList){
		 // 加载布局
		 final List<Menu> menuList1 = menuList;
		 View view = inflater.inflate(R.layout.popup, null); 
		    // 弹出菜单列表
		 ListView lv = (ListView)view.findViewById(R.id.lv);

		 //设置取消
		 menuList1.add(new Menu("cancel", "取消"));

		 final PopupAdapter adapter = new PopupAdapter(this, R.layout.popup_item, menuList);
		 lv.setAdapter(adapter);
		 lv.setOnItemClickListener(new OnItemClickListener() {
		     @Override
		     public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		         adapter.setPressPostion(position);
		         adapter.notifyDataSetChanged(); 
		         
		         if(menuList1.get(position).id.equals("cancel"))
		         {
		        	 linearContent.hidePopup();
		         }
		         else
		         {
		        	 // The tag carries the id that PunishesSave checks and sends, while the text
		        	 // only shows the name.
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
		// A null Intent means the child screen returned nothing, so no field changes. Otherwise
		// the switch uses resultCode, the value the child screen returns, not requestCode.
		if(data==null)
			super.onActivityResult(requestCode, resultCode, data);
		else
		{
			/**
			  * 	处理结果
			  * 	resultCode = 1 处罚单位
			  * 	resultCode = 2 处罚时间
			  * 	resultCode = 5 图片管理
			  */
			 switch (resultCode) {
			 case 1://处罚单位
			  	 // The text comes back from Common_Edit, which this screen opens with request code
			  	 // 1.
			  	 txtOrgs.setText(data.getStringExtra("value"));
			  	 break;
			 case 2://处罚时间
				 txtPunishesTime.setText(data.getStringExtra("value"));
				 break;
			 case 5://图片管理
				 if(data != null)
					 this.imgurls = data.getStringExtra("imgurls");
				 BindPic();
				 break;
			 default:
				 break;
			}
		 
			 super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Turns imgurls into full image addresses for the pager and picks pager or placeholder from
	 * the result.
	 */
	void BindPic(){
		
		// Empty entries are skipped below. For example, "a.jpg,,b.jpg" splits into three parts and
		// yields two images, and "" splits into one empty part and yields none.
		String[] urlarr = imgurls.split(",");
		List<ImagesEntity> listImages = new ArrayList<ImagesEntity>();
		
		for(String s : urlarr)
		{
			if(s.length() >0)
			{
				listImages.add(new ImagesEntity(Utility.getHttpServerHostFilePath(PunishesAdd.this) + s));
			}
		}
		
		Utility.println("imgurls:" + this.imgurls);
		
		vPager.setAdapter(new ImageAdapter(PunishesAdd.this, listImages));
		// The raw comma-separated string is kept on the pager as its tag, alongside the field.
		vPager.setTag(this.imgurls);
		
		// With zero usable paths the placeholder is shown again, so clearing all images in
		// ManagerPic restores the empty look.
		if(listImages.size() > 0)
		{
			vPager.setVisibility(View.VISIBLE);
			ivPicBg.setVisibility(View.GONE);
		}
		else
		{
			vPager.setVisibility(View.GONE);
			ivPicBg.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;

		switch (id) {
		// Id 1 is the one passed to showDialog from onClick. Activity-managed dialogs are created
		// once and reused, so the initial date is the date when the picker is first opened.
		case 1:
			// 获取当天的年、月、日
			c = Calendar.getInstance();
			dialog = new DatePickerDialog(
					this,
					new DatePickerDialog.OnDateSetListener() {
						public void onDateSet(DatePicker dp,
								int year,int month,int dayOfMonth) {

							
							// DatePicker months are zero-based, hence +1, and nothing is
							// zero-padded: month index 0 and day 5 give "year-1-5".
							txtPunishesTime.setText(new StringBuilder().append(year).append("-").append(month + 1).append("-").append(dayOfMonth).toString());

						}
					},
					// 通过Calendar获取系统当前的年月日，
					// 作为对话框的初始日期
					c.get(Calendar.YEAR), c.get(Calendar.MONTH),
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
		Intent intent;
		switch (v.getId()) {
		case R.id.btnBack:
			// 关闭
			finish();
			break;
		case R.id.btnManagerPic:
			//图片管理
			intent = new Intent(PunishesAdd.this,ManagerPic.class);
			intent.putExtra("imgurls", this.imgurls);
			startActivityForResult(intent, 5);
			break;
		case R.id.ivCloseMsg:
			//关闭状态提醒
			linearMsg.setVisibility(View.GONE);
			
			// Only an approved ("Y") record stores the dismissal, so the detail load hides the
			// notice on later visits. Other statuses show it again next time.
			if(auditStatus != null && auditStatus.equals("Y"))
				Utility.setTipPunishesStatus(PunishesAdd.this, true);
			break;
		case R.id.btnSubmit:
			//提交保存
			PunishesSave();
			break;
		case R.id.linearOrg:
			// 处罚单位
			intent = new Intent(PunishesAdd.this, Common_Edit.class);
			intent.putExtra("title", "处罚单位");
			intent.putExtra("requestcode", 1);
			// Passes the current organisation to the editor as its starting value, so the user
			// edits rather than retypes it.
			if (txtOrgs.getText().equals("点击修改") == false)
				intent.putExtra("value", txtOrgs.getText().toString());
			// Request code 1 matches the result case in onActivityResult that writes back into
			// txtOrgs.
			startActivityForResult(intent,1);
			break;
		case R.id.linearPunishesTime:
			// 处罚时间
			// 日期对话框
			showDialog(1);
			break;
		default:
			break;
		}
	}

	/*
	 * AsyncTask 获取处罚层次
	 */
	AsyncTaskPunishesGrade taskPunishesGrade = null;


	/**
	 * Requests the grade options and, while waiting, shows a wait dialog that the task closes in
	 * onPostExecute.
	 */
	private void loadPunishesGradeData(String optionType) {
		// A second call while the previous task is still running is ignored, so repeated taps do
		// not start parallel requests.
		if (taskPunishesGrade != null
				&& taskPunishesGrade.getStatus().equals(
						AsyncTask.Status.RUNNING)) {
			Utility.println("taskPunishesGrade is busy");
		} else {

			Map<String,String> jsonMap = new HashMap<String,String>();
			
			jsonMap.put("optionType", optionType);//选项类型

			String jsonData = JSONObject.toJSONString(jsonMap);
			Utility.println(jsonData);
			// 创建发送包
			RequestPacket request = new RequestPacket();
			request.action = getString(R.string.action_options);
			request.body = jsonData;
			// Every request carries the session id from the stored ticket, so the server can tie
			// it to the signed-in user.
			request.sessionId = Utility.getTicket(this).SessionId;
			// Only a non-null task from the pool is shown in the wait dialog and executed; with
			// null, nothing is sent and no dialog appears.
			taskPunishesGrade = (AsyncTaskPunishesGrade) AsyncTaskPool.addTask(new AsyncTaskPunishesGrade());
			if (taskPunishesGrade != null) {
				Utility.showWaitDialog(this, R.string.alert_wait,
						taskPunishesGrade);
				taskPunishesGrade.execute(request);
			}
		}
	}
	
	class AsyncTaskPunishesGrade extends
	AsyncTask<RequestPacket, Void, ResponsePacket> {
		@Override
		protected ResponsePacket doInBackground(RequestPacket... args) {
			// The reply is built only through the handler callbacks. It is returned as soon as
			// request comes back, so it is complete only if request has called the handler by
			// then.
			RequestPacket request = args[0];

			final ResponsePacket response = new ResponsePacket();
			// 发送请求
			TransServer server = new TransServer(Utility
					.getHttpServerHost(PunishesAdd.this));
			server.request(request, new ResponseHandler() {
				public void onError(Object source,
						RequestPacket request, Exception error) {
					response.Error = new ResponseError();
					// 设置错误信息
					if (error.getClass().equals(ServerException.class)) {
						response.Error.Code = R.string.error_ServerErr;
						response.Error.Message = getString(R.string.error_ServerErr);
					} else {
						response.Error.Code = R.string.error_NetWorkErr;
						response.Error.Message = getString(R.string.error_NetWorkErr);
					}
				}

				@Override
				public void onReceive(Object source,
						RequestPacket request, String responseHtml,
						String sessionId) {
					// A non-null parse result means the body was an error reply. The body and
					// session id are kept only when it is null.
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
			// Transport and error replies end here as a toast, but the cleanup after the if still
			// runs.
			if (response.Error != null) {
				Utility.showToast(PunishesAdd.this,
						response.Error.Message, Toast.LENGTH_LONG);
			} else {
			    //解析json
	            Object		responseJson;
				try {
					responseJson = new JSONParser().parse(response.ResponseHTML);
					final JSONObject result   = (JSONObject)responseJson;
					// The server's "code" is compared as text with the success code from
					// resources; any other value shows the server's "msg".
					if(result.get("code").toString().equals(getString(R.string.Response_Code_Success)))
					{
						if(result.get("data")!=null)
						{
			                 JSONArray list = (JSONArray)result.get("data");
			                 List<Menu> items = new ArrayList<Menu>();
			                 
			                 if(list != null){
				                 for(int i=0; i<list.size(); i++) 
				                 { 
				                	 JSONObject itemList = (JSONObject) list.get(i);
									 // Each array element supplies "sid" as the menu id and "name"
									 // as its label.
									 Menu entity = new Menu(itemList.get("sid").toString(),itemList.get("name").toString());
									 items.add(entity);
				                 }
			                 }
			                 
			                 // Called even for an empty array; the popup then holds only the
			                 // Cancel row.
			                 BindPunishesGrade(items);
			            }
					}
					else
					{
						Utility.showToast(PunishesAdd.this,
								result.get("msg").toString(), Toast.LENGTH_LONG);
						
					}
				} catch (ParseException e) {
					Utility.showToast(PunishesAdd.this, R.string.error_ServerErr, Toast.LENGTH_LONG);
					// A body that cannot be parsed is shown as a server error. The dialog is still closed and
					// the task is still released below.
					e.printStackTrace();
				}
			}
			// Runs after every branch, so the wait dialog closes and the pool entry is released
			// whether the call succeeded or failed.
			Utility.cancelWaitDialog();
			AsyncTaskPool.finishTask(this);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Utility.println("AsyncTaskPunishesGrade Canceled");
		}
	}
	
	
	
	/*
	 * AsyncTask 获取处罚内容
	 */
	AsyncTaskPunishesContent taskPunishesContent = null;


	/**
	 * Same flow as the grade request, but it shows no wait dialog of its own.
	 */
	private void loadPunishesContentData(String optionType) {
		if (taskPunishesContent != null
				&& taskPunishesContent.getStatus().equals(
						AsyncTask.Status.RUNNING)) {
			Utility.println("taskPunishesContent is busy");
		} else {
			Map<String,String> jsonMap = new HashMap<String,String>();
			
			jsonMap.put("optionType", optionType);//选项类型

			String jsonData = JSONObject.toJSONString(jsonMap);
			Utility.println(jsonData);
			// 创建发送包
			RequestPacket request = new RequestPacket();
			request.action = getString(R.string.action_options);
			request.body = jsonData;
			request.sessionId = Utility.getTicket(this).SessionId;
			taskPunishesContent = (AsyncTaskPunishesContent) AsyncTaskPool.addTask(new AsyncTaskPunishesContent());
			// Executes only when the pool returned a task.
			if (taskPunishesContent != null)
				taskPunishesContent.execute(request);
		}
	}
	
	class AsyncTaskPunishesContent extends
	AsyncTask<RequestPacket, Void, ResponsePacket> {
		@Override
		protected ResponsePacket doInBackground(RequestPacket... args) {
			RequestPacket request = args[0];

			final ResponsePacket response = new ResponsePacket();
			// 发送请求
			TransServer server = new TransServer(Utility
					.getHttpServerHost(PunishesAdd.this));
			server.request(request, new ResponseHandler() {
				public void onError(Object source,
						RequestPacket request, Exception error) {
					response.Error = new ResponseError();
					// 设置错误信息
					if (error.getClass().equals(ServerException.class)) {
						response.Error.Code = R.string.error_ServerErr;
						response.Error.Message = getString(R.string.error_ServerErr);
					} else {
						response.Error.Code = R.string.error_NetWorkErr;
						response.Error.Message = getString(R.string.error_NetWorkErr);
					}
				}

				@Override
				public void onReceive(Object source,
						RequestPacket request, String responseHtml,
						String sessionId) {
					// As in the grade task, a recognised error body replaces the normal reply.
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
			if (response.Error != null) {
				Utility.showToast(PunishesAdd.this,
						response.Error.Message, Toast.LENGTH_LONG);
			} else {
			    //解析json
	            Object		responseJson;
				try {
					responseJson = new JSONParser().parse(response.ResponseHTML);
					final JSONObject result   = (JSONObject)responseJson;
					if(result.get("code").toString().equals(getString(R.string.Response_Code_Success)))
					{
						if(result.get("data")!=null)
						{
			                 JSONArray list = (JSONArray)result.get("data");
			                 List<Menu> items = new ArrayList<Menu>();
			                 
			                 if(list != null){
				                 for(int i=0; i<list.size(); i++) 
				                 { 
				                	 JSONObject itemList = (JSONObject) list.get(i);
									 Menu entity = new Menu(itemList.get("sid").toString(),itemList.get("name").toString());
									 items.add(entity);
				                 }
			                 }
			                 
			                 // Builds the content popup; on failure the previous popup, if any, is
			                 // kept.
			                 BindPunishesContent(items);
			            }
					}
					else
					{
						Utility.showToast(PunishesAdd.this,
								result.get("msg").toString(), Toast.LENGTH_LONG);
						
					}
				} catch (ParseException e) {
					Utility.showToast(PunishesAdd.this, R.string.error_ServerErr, Toast.LENGTH_LONG);
					e.printStackTrace();
				}
			}
			// Closes the wait dialog and frees the pool slot after every outcome.
			Utility.cancelWaitDialog();
			AsyncTaskPool.finishTask(this);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Utility.println("AsyncTaskPunishesContent Canceled");
		}
	}
	
	
	

	/*
	 * AsyncTask 新增处罚记录
	 */
	AsyncTaskPunishesAdd taskPunishesAdd = null;


	/**
	 * Checks run in a fixed order and the first failure shows a toast and stops: organisation
	 * text, grade tag, content tag, then the date. Only when all pass is a request built.
	 */
	private void PunishesSave() {
		
		if(txtOrgs.getText().length() <=0)
		{
			Utility.showToast(PunishesAdd.this, "请输入处罚单位", Toast.LENGTH_LONG);
			return;
		}
		
		// The tag, not the text, is checked, because only a popup choice or a loaded record sets
		// it.
		if(txtGrade.getTag() == null ||txtGrade.getTag().toString().length() <=0)
		{
			Utility.showToast(PunishesAdd.this, "请选择处罚层次", Toast.LENGTH_LONG);
			return;
		}
		
		if(txtContent.getTag() == null ||txtContent.getTag().toString().length() <=0)
		{
			Utility.showToast(PunishesAdd.this, "请选择处罚内容", Toast.LENGTH_LONG);
			return;
		}
		
		// Rejects an empty date and the layout's prompt text, which means no date has been picked.
		if(txtPunishesTime.getText().length() <=0 || txtPunishesTime.getText().equals("点击修改"))
		{
			Utility.showToast(PunishesAdd.this, "请输入处罚时间", Toast.LENGTH_LONG);
			return;
		}
		
		if (taskPunishesAdd != null
				&& taskPunishesAdd.getStatus().equals(
						AsyncTask.Status.RUNNING)) {
			Utility.println("taskPunishesAdd is busy");
		} else {

			Map<String,String> jsonMap = new HashMap<String,String>();
			
			// The conditional expressions turn a missing tag or text into an empty string, so
			// every key is present in the JSON body.
			jsonMap.put("grade", txtGrade.getTag() == null? "" : txtGrade.getTag().toString());
			jsonMap.put("org", txtOrgs.getText() == null? "" : txtOrgs.getText().toString());
			jsonMap.put("content", txtContent.getTag() == null? "" : txtContent.getTag().toString());
			jsonMap.put("punishTime", txtPunishesTime.getText() == null? "" : txtPunishesTime.getText().toString());
			// Sent as it is; an empty string means no images.
			jsonMap.put("imgUrls", this.imgurls);
			// The same non-empty Id test chooses the update action below, so "id" is sent only
			// with updates.
			if(this.Id != null && this.Id.length() > 0)
			{
				jsonMap.put("id", this.Id);
			}
			
			String jsonData = JSONObject.toJSONString(jsonMap);
			
			// 创建发送包
			RequestPacket request = new RequestPacket();
			if(this.Id != null && this.Id.length() > 0)
				request.action = getString(R.string.action_member_punishUpdate);
			else
				request.action = getString(R.string.action_member_punishAdd);
			request.body = jsonData;
			request.sessionId = Utility.getTicket(this).SessionId;
			// A wait dialog is shown while saving, and the task closes it in onPostExecute.
			taskPunishesAdd = (AsyncTaskPunishesAdd) AsyncTaskPool.addTask(new AsyncTaskPunishesAdd());
			if (taskPunishesAdd != null) {
				Utility.showWaitDialog(this, R.string.alert_wait,
						taskPunishesAdd);
				taskPunishesAdd.execute(request);
			}
		}

	}
	
	class AsyncTaskPunishesAdd extends
	AsyncTask<RequestPacket, Void, ResponsePacket> {
		@Override
		protected ResponsePacket doInBackground(RequestPacket... args) {
			RequestPacket request = args[0];

			final ResponsePacket response = new ResponsePacket();
			// 发送请求
			TransServer server = new TransServer(Utility
					.getHttpServerHost(PunishesAdd.this));
			server.request(request, new ResponseHandler() {
				public void onError(Object source,
						RequestPacket request, Exception error) {
					response.Error = new ResponseError();
					// 设置错误信息
					if (error.getClass().equals(ServerException.class)) {
						response.Error.Code = R.string.error_ServerErr;
						response.Error.Message = getString(R.string.error_ServerErr);
					} else {
						response.Error.Code = R.string.error_NetWorkErr;
						response.Error.Message = getString(R.string.error_NetWorkErr);
					}
				}

				@Override
				public void onReceive(Object source,
						RequestPacket request, String responseHtml,
						String sessionId) {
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
			if (response.Error != null) {
				Utility.showToast(PunishesAdd.this,
						response.Error.Message, Toast.LENGTH_LONG);
			} else {
			    //解析json
	            Object		responseJson;
				try {
					responseJson = new JSONParser().parse(response.ResponseHTML);
					final JSONObject result   = (JSONObject)responseJson;
					if(result.get("code").toString().equals(getString(R.string.Response_Code_Success)))
					{
						// A successful save closes the screen without setting a result for the
						// caller.
						finish();
					}
					else
					{
						// On a rejected save the form stays open with its input, so the user can
						// correct and resubmit.
						Utility.showToast(PunishesAdd.this,
								result.get("msg").toString(), Toast.LENGTH_LONG);
						
					}
				} catch (ParseException e) {
					Utility.showToast(PunishesAdd.this, R.string.error_ServerErr, Toast.LENGTH_LONG);
					e.printStackTrace();
				}
			}
			Utility.cancelWaitDialog();
			AsyncTaskPool.finishTask(this);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Utility.println("AsyncTaskPunishesAdd Canceled");
		}
	}
	
	/*
	 * AsyncTask 获取处罚详情
	 */
	AsyncTaskPunishesGet taskPunishesGet = null;


	/**
	 * Loads one record by id to fill the form for editing; it is called only from getParameters.
	 */
	private void loadPunishesGetData(String id) {
		if (taskPunishesGet != null
				&& taskPunishesGet.getStatus().equals(
						AsyncTask.Status.RUNNING)) {
			Utility.println("taskPunishesGet is busy");
		} else {
			Map<String,String> jsonMap = new HashMap<String,String>();
			
			jsonMap.put("id", id);

			String jsonData = JSONObject.toJSONString(jsonMap);
			Utility.println(jsonData);
			// 创建发送包
			RequestPacket request = new RequestPacket();
			request.action = getString(R.string.action_member_punishGet);
			request.body = jsonData;
			request.sessionId = Utility.getTicket(this).SessionId;
			taskPunishesGet = (AsyncTaskPunishesGet) AsyncTaskPool.addTask(new AsyncTaskPunishesGet());
			if (taskPunishesGet != null)
				taskPunishesGet.execute(request);
		}
	}
	
	class AsyncTaskPunishesGet extends
	AsyncTask<RequestPacket, Void, ResponsePacket> {
		@Override
		protected ResponsePacket doInBackground(RequestPacket... args) {
			RequestPacket request = args[0];

			final ResponsePacket response = new ResponsePacket();
			// 发送请求
			TransServer server = new TransServer(Utility
					.getHttpServerHost(PunishesAdd.this));
			server.request(request, new ResponseHandler() {
				public void onError(Object source,
						RequestPacket request, Exception error) {
					response.Error = new ResponseError();
					// 设置错误信息
					if (error.getClass().equals(ServerException.class)) {
						response.Error.Code = R.string.error_ServerErr;
						response.Error.Message = getString(R.string.error_ServerErr);
					} else {
						response.Error.Code = R.string.error_NetWorkErr;
						response.Error.Message = getString(R.string.error_NetWorkErr);
					}
				}

				@Override
				public void onReceive(Object source,
						RequestPacket request, String responseHtml,
						String sessionId) {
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
			if (response.Error != null) {
				Utility.showToast(PunishesAdd.this,
						response.Error.Message, Toast.LENGTH_LONG);
			} else {
			    //解析json
	            Object		responseJson;
				try {
					responseJson = new JSONParser().parse(response.ResponseHTML);
					final JSONObject result   = (JSONObject)responseJson;
					// On success the form is filled from "data"; on any other code gotoError
					// receives the code before the message is shown.
					if(result.get("code").toString().equals(getString(R.string.Response_Code_Success)))
					{
						if(result.get("data") != null)
						{
							 JSONObject item = (JSONObject) result.get("data");
							 		 
							 if(item != null){
								 
								 // Each field falls back to an empty string when the key is
								 // missing. Tags are filled as well as texts, so an unchanged
								 // record passes the checks in PunishesSave.
								 txtContent.setText(item.get("contentText")!=null?item.get("contentText").toString():"");
								 txtContent.setTag(item.get("content")!=null?item.get("content").toString():"");
								 txtGrade.setText(item.get("gradeText")!=null?item.get("gradeText").toString():"");
								 txtGrade.setTag(item.get("grade")!=null?item.get("grade").toString():"");

								 txtOrgs.setText(item.get("org")!=null?item.get("org").toString():"");
								 
								 txtPunishesTime.setText(item.get("punishTime")!=null?item.get("punishTime").toString():"");
								 
								 // The empty-string fallback means auditStatus is never null after
								 // this line, so the block below always runs and always sets the
								 // status text.
								 auditStatus = item.get("auditStatus")!= null? item.get("auditStatus").toString() : "";
								 if(auditStatus != null)
								 {
									 // 状态为Y或D时不可编辑
									 if(auditStatus.equals("Y"))
									 {
										 // An approved record becomes read-only: the text field
										 // and dropdowns are disabled, and the submit and image
										 // buttons are hidden. The notice appears only if it was
										 // not dismissed earlier.
										 txtOrgs.setEnabled(false);
										 btnSubmit.setVisibility(View.GONE);
										 btnManagerPic.setVisibility(View.GONE);
										 linearContent.setEnabled(false);
										 linearGrade.setEnabled(false);
										 linearPunishesTime.setEnabled(false);
										 if(Utility.getTipPunishesStatus(PunishesAdd.this))
											 linearMsg.setVisibility(View.GONE);
										 else
											 linearMsg.setVisibility(View.VISIBLE);
									 }
									 else if(auditStatus.equals("D"))
									 {
										 // Same lock as "Y", but the notice's visibility is left
										 // as it is.
										 txtOrgs.setEnabled(false);
										 btnSubmit.setVisibility(View.GONE);
										 btnManagerPic.setVisibility(View.GONE);
										 linearContent.setEnabled(false);
										 linearGrade.setEnabled(false);
										 linearPunishesTime.setEnabled(false);
									 }
									 
									 // The entity is used only to turn the status code into
									 // display text for tvMsg.
									 CommendsEntity entity = new CommendsEntity();
									 entity.auditStatus = auditStatus;
									 tvMsg.setText("当前状态为：" + entity.getStatusText());
								 }
								 
								 if(item.get("imgUrls")!= null && item.get("imgUrls").toString().length() > 0)
								 {
									 vPager.setVisibility(View.VISIBLE);
									 ivPicBg.setVisibility(View.GONE);
									 // imgurls is set before BindPic, because BindPic builds the
									 // pager from that field. Keeping it there also lets
									 // ManagerPic and the update request start from the loaded
									 // images.
									 imgurls = item.get("imgUrls").toString();
									 BindPic();
								 }
								 else
								 {
									 vPager.setVisibility(View.GONE);
									 ivPicBg.setVisibility(View.VISIBLE);
								 }
							 }
			            }
					}
					else
					{
						// The server code goes to gotoError first, then the server message is
						// shown as a toast.
						Utility.gotoError(PunishesAdd.this, result.get("code").toString());
						Utility.showToast(PunishesAdd.this,
								result.get("msg").toString(), Toast.LENGTH_LONG);
						
					}
				} catch (ParseException e) {
					Utility.showToast(PunishesAdd.this, R.string.error_ServerErr, Toast.LENGTH_LONG);
					e.printStackTrace();
				}
			}
			// Cleanup runs for every outcome; this task showed no wait dialog, so the call only
			// matters if another one is open.
			Utility.cancelWaitDialog();
			AsyncTaskPool.finishTask(this);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Utility.println("AsyncTaskPunishesGet Canceled");
		}
	}
	

	// 列表适配器
	public class PopupAdapter extends BaseAdapter {

	    /**
	     * Layout resource id inflated for each row in getView.
	     */
	    private int resource;
	    /**
	     * Set to -1 at start, so no row is marked as chosen; setPressPostion overwrites it on each
	     * click.
	     */
	    private int selection;
	    
	    /**
	     * Held by reference, so the Cancel row appended by the popup builders is counted and
	     * drawn.
	     */
	    private List<Menu> list;
	  
	    public PopupAdapter(Context context, int resource,
	            List<Menu> objects) {
	        super();
	        initParams(resource, objects);
	    }
	    private void initParams(int resource, List<Menu> objects) {
	        this.resource = resource;
	        this.selection = -1;
	        this.list = objects;
	    }
	    @Override
	    public Object getItem(int position) {
	        // Positions past the end give null instead of throwing.
	        return position < list.size() ? list.get(position) : null;
	    }
	    @Override
	    public int getCount() {
	        return list.size();
	    }
	    @Override
	    public long getItemId(int position) {
	        // Rows have no ids of their own, so the position serves as the id.
	        return position;
	    }
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        Menu s = (Menu) getItem(position);
	        ViewHolder holder;
	        // Recycled rows reuse the ViewHolder stored in their tag instead of searching the view
	        // tree again.
	        if (convertView == null) {
	            convertView = LayoutInflater.from(PunishesAdd.this).inflate(resource, null);
	            holder = new ViewHolder();
	            holder.tv = (TextView) convertView.findViewById(R.id.tv);
	            holder.layout_line = (LinearLayout)convertView.findViewById(R.id.layout_line);
	            convertView.setTag(holder);
	        } else {
	            holder = (ViewHolder) convertView.getTag();
	        }
	        holder.tv.setText(s.name);
	        // Only the Cancel row shows the separator line; every other row hides it, which also
	        // resets recycled rows.
	        if(s.id.equals("cancel"))
	        {
	        	holder.layout_line.setVisibility(View.VISIBLE);
	        }
	        else
	        {
	        	holder.layout_line.setVisibility(View.GONE);
	        }
	        return convertView;
	    }
	    /**
	     * Records the clicked position; the item listeners call notifyDataSetChanged right after
	     * it.
	     */
	    public void setPressPostion(int postion) {
	        this.selection = postion;
	    }
	    
	    /**
	     * Caches the two child views of a row so they are found only once per inflated row.
	     */
	    class ViewHolder {
	        TextView tv;
	        LinearLayout layout_line;
	    }   
	}
}
