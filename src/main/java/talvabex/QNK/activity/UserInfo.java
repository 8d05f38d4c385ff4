/*
 * Shows the signed-in user's profile, loaded from the server, and lets the user change the picture
 * and gender here and open separate screens to edit the name and nickname. onCreate calls
 * BindView, which wires the views, builds the two popup menus and calls UserGet; onResume calls
 * UserGet again so the fields refresh after returning from an edit screen. A new picture goes
 * camera or gallery, then onActivityResult, then startPhotoZoom (crop), then setPicToView, then
 * UploadPic; on success the returned path goes to userUpdate("headUrl", …). Each network call runs
 * on an AsyncTask added to AsyncTaskPool and held in a field, so a second call while that task is
 * RUNNING is dropped.
 */
package talvabex.QNK.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dravovia.qnk.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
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
import talvabex.QNK.util.MaskImage;
import talvabex.QNK.util.PopupButton;
import talvabex.QNK.util.Utility;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Handles clicks for the back button and the name and nickname rows; the picture and gender rows
 * are PopupButtons whose menu views are attached in BindView.
 */
public class UserInfo extends BaseActivity implements View.OnClickListener {

	private Button btnBack;
	/**
	 * Hosts the photo-source menu; AsyncTaskUserUpdate also hides it after any successful update.
	 */
	private PopupButton btnSelectPic;
	private LayoutInflater inflater;
	/**
	 * Hosts the gender menu; its items both set txtGender and send the new value to the server.
	 */
	private PopupButton linearGender;
	
	private LinearLayout linearName;
	private LinearLayout linearNickName;
	private MaskImage userPic;
	private String userPicPath = "";
	private TextView txtUserName;
	private TextView txtName;
	private TextView txtGrade;
	private TextView txtGender;
	private TextView txtNickName;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userinfo);

		// Must follow setContentView, because every findViewById in BindView resolves against the
		// userinfo layout.
		BindView();
	}

	@Override
	void BindView() {
		linearNickName = (LinearLayout) findViewById(R.id.linearNickName);
		linearNickName.setOnClickListener(this);
		txtNickName = (TextView) findViewById(R.id.txtNickName);
		
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		
		//图片控件与弹出菜单
		inflater = LayoutInflater.from(this);
		// Inflated with no parent and handed to btnSelectPic as its popup content further down.
		View mPopView = inflater.inflate(R.layout.popup, null);
		
		ListView lv = (ListView) mPopView.findViewById(R.id.lv);
		// Ids "1" and "2" are parsed as ints in the click switch; "cancel" is not numeric and
		// would make Integer.parseInt throw.
		final List<Menu> menuList = new ArrayList <Menu>();
		menuList.add(new Menu("1","拍照"));
		menuList.add(new Menu("2","从手机相册选择"));
		menuList.add(new Menu("cancel","取消"));
		
		final PopupAdapter Adapter = new PopupAdapter(this,R.layout.popup_item,menuList);
		lv.setAdapter(Adapter);
	
		lv.setOnItemClickListener(
				new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Adapter.setPressPostion(position);
						Adapter.notifyDataSetChanged();
						// The cancel id is tested first so parseInt below only ever sees "1" or
						// "2".
						if(menuList.get(position).id.equals("cancel")){
							//点击了"取消"按钮，直接关闭弹窗
							btnSelectPic.hidePopup(); 
							return;
						}
						switch(Integer.parseInt(menuList.get(position).id)){
						case 1:
							// The camera writes the full image to xiaoma.jpg in the external
							// storage root; request code 2 in onActivityResult rebuilds that same
							// path, so both names must match.
							Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(
									Environment.getExternalStorageDirectory(), "xiaoma.jpg")));
							//跳转到相机Activity
							startActivityForResult(intentFromCapture, 2);
							break;
						case 2:
							// The gallery returns the chosen image as a content Uri in
							// data.getData(), handled under request code 1.
							Intent intentFromGallery = new Intent(Intent.ACTION_PICK, null);
							intentFromGallery.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
							//跳转到相册Activity
							startActivityForResult(intentFromGallery, 1);
							break;
						}
					}
				}
		);
		
		// Assigned after the menu listener is created; the listener reads btnSelectPic only when
		// an item is clicked, by which time it is set.
		btnSelectPic = (PopupButton) findViewById(R.id.layoutSelectPic);
		
		//设置弹出框布局
		btnSelectPic.setPopupView(mPopView);

		txtUserName = (TextView) findViewById(R.id.txtUserName);
		txtName = (TextView) findViewById(R.id.txtName);
		txtGender = (TextView) findViewById(R.id.txtGender);
		txtGrade= (TextView) findViewById(R.id.txtGrade);
		userPic = (MaskImage) findViewById(R.id.userPic);
		
		linearName = (LinearLayout) findViewById(R.id.linearName);
		linearName.setOnClickListener(this);
		
		//性别设置
		linearGender = (PopupButton) findViewById(R.id.linearGender);

		//从服务器端读取用户数据
		UserGet();
		
		//设置弹出框布局
		View mGenderPopView = inflater.inflate(R.layout.popup, null);
		
		// The ids M and F are the codes sent to the server and decoded back into labels by
		// AsyncTaskUserGet.
		ListView lvGender = (ListView) mGenderPopView.findViewById(R.id.lv);
		final List<Menu> listGenderMenu = new ArrayList <Menu>();
		listGenderMenu.add(new Menu("M","男"));
		listGenderMenu.add(new Menu("F","女"));
		listGenderMenu.add(new Menu("cancel","取消"));
				
		final PopupAdapter GenderAdapter = new PopupAdapter(this,R.layout.popup_item,listGenderMenu);
		lvGender.setAdapter(GenderAdapter);
			
		lvGender.setOnItemClickListener(
			new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					GenderAdapter.setPressPostion(position);
					GenderAdapter.notifyDataSetChanged();
					// For example, picking the second row shows 女, stores "F" in the tag and sends
					// {"gender":"F"}; cancel only closes the popup.
					if(listGenderMenu.get(position).id.equals("cancel")){
						//点击了"取消"按钮，直接关闭弹窗
						linearGender.hidePopup(); 
					}else {
						//将选中的性别值设置到文本框中
						txtGender.setText(listGenderMenu.get(position).name);
						//绑定文本值,服务器端需要回传值
						txtGender.setTag(listGenderMenu.get(position).id);
						//更新用户性别信息到服务器
						userUpdate("gender",txtGender.getTag().toString());
						linearGender.hidePopup(); 
					}
				}
			}
		);
		
		// Attaches the gender menu; until this runs, the hidePopup calls in the gender listener
		// have no popup view to hide.
		linearGender.setPopupView(mGenderPopView);
	}

	/**
	 * Request codes form a chain: 1 (gallery) and 2 (camera) both lead to a crop launched with
	 * code 3, whose result is shown and uploaded. super is called whatever the result code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled camera, gallery or crop brings nothing to crop or upload.
		if (resultCode == RESULT_OK)
		switch (requestCode) {
			case 1://如果是直接从相册获取
				if (data != null) {
					startPhotoZoom(data.getData());
				}
				break;
			// No null check on data here: with EXTRA_OUTPUT the camera saves to the file instead
			// of returning the image in the intent.
			case 2://如果是调用相机拍照时
				File temp = new File(Environment.getExternalStorageDirectory() + "/xiaoma.jpg");
				startPhotoZoom(Uri.fromFile(temp));
				break;
			// A null data means the crop produced nothing to show or upload.
			case 3://取得裁剪后的图片
				if (data != null) {
					setPicToView(data);
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * 裁剪图片方法实现
	 * @param uri
	 */
	public void startPhotoZoom(Uri uri) {

		// Asks for a 1:1 crop scaled to 150×150 pixels; return-data true makes the cropper put the
		// Bitmap in the result extras under "data", which setPicToView reads.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");

		// crop为true是设置在开启的intent中设置显示的view可以剪裁
		intent.putExtra("crop", "true");
		// aspectX , aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);

		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 150);
		intent.putExtra("outputY", 150);
		intent.putExtra("return-data", true);
		// Code 3 routes the crop result to setPicToView in onActivityResult.
		startActivityForResult(intent, 3);
	}
	
	/**
	 * 保存裁剪之后的图片数据
	 * @param picdata
	 */
	private void setPicToView(Intent picdata) {
		// If extras are null, or hold no "data" bitmap, nothing is shown or uploaded.
		Bundle extras = picdata.getExtras();
		
		if (extras != null) {

			Bitmap photo = extras.getParcelable("data");
			if (photo == null) {
				return;
			}

			// The cropped image is shown at once, before and regardless of whether the upload
			// succeeds.
			Drawable drawable = new BitmapDrawable(photo);
			userPic.setImageDrawable(drawable);
			
			// The only IOException UploadPic declares comes from closing the byte stream; it is
			// logged and the picture stays shown.
			try {
				UploadPic(photo);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Holds the running profile-load task; the busy check in UserGet reads its status.
	 */
	AsyncTaskUserGet taskUserGet = null;
	/**
	 * Requests the profile with an empty JSON body; json-simple serialises the empty map as "{}".
	 * The session id from the stored ticket identifies the user.
	 */
	void UserGet() {
		// onCreate and onResume both call this in quick succession, so the second call usually
		// finds the first task still RUNNING and only logs.
		if (taskUserGet != null && taskUserGet.getStatus().equals(AsyncTask.Status.RUNNING)) {
			Utility.println("taskUserGet is busy");
		} else {
		
			Map<String,String> map = new HashMap<String, String>();
		
			String jsonData = JSONObject.toJSONString(map);
			
			RequestPacket request = new RequestPacket();
			request.action = getString(R.string.action_member_userget);
			request.body = jsonData;
			request.sessionId = Utility.getTicket(this).SessionId;
			
			// addTask may return null when the pool cannot take the task; the wait dialog is
			// opened first and then cancelled in that case.
			taskUserGet = (AsyncTaskUserGet) AsyncTaskPool.addTask(new AsyncTaskUserGet());
			Utility.showWaitDialog(this, R.string.alert_wait, taskUserGet);
			if(taskUserGet==null){
				Utility.cancelWaitDialog();
			}else{
				taskUserGet.execute(request);
			}
			
		}
	}
	
	
	/**
	 * Holds the running upload task; used by the busy check in UploadPic.
	 */
	AsyncTaskUploadPic taskUploadPic = null;
	/**
	 * Encodes the cropped bitmap as PNG, whose quality argument Android ignores, then Base64 with
	 * DEFAULT flags, which inserts line breaks; the raw Base64 text, not JSON, becomes the request
	 * body.
	 */
	void UploadPic(Bitmap photodata) throws IOException {
		if (taskUploadPic != null && taskUploadPic.getStatus().equals(AsyncTask.Status.RUNNING)) {
			Utility.println("taskUploadPic is busy");
		} else {
			//获取要上传的图片数据
		    ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    photodata.compress(Bitmap.CompressFormat.PNG, 100, baos);
		    baos.close();
		    byte[] buffer = baos.toByteArray();
		    String photo = Base64.encodeToString(buffer, 0, buffer.length, Base64.DEFAULT);
		    
			RequestPacket request = new RequestPacket();
			request.action = getString(R.string.action_imgupload);
			request.body = photo;
			request.sessionId = Utility.getTicket(this).SessionId;
			
			//添加到异步任务队列,在任务完成或异常时，并释放资源
			taskUploadPic = (AsyncTaskUploadPic) AsyncTaskPool.addTask(new AsyncTaskUploadPic());
			//异步队列资源不足，无法提交任务，则取消等待效果
			if(taskUploadPic==null){
				Utility.cancelWaitDialog();
			}else{
				taskUploadPic.execute(request);
			}
		}
	}
	
	
	/**
	 * Posts the encoded picture and, on a success code, passes the returned path to userUpdate so
	 * the profile stores it.
	 */
	class AsyncTaskUploadPic extends AsyncTask<RequestPacket, Void, ResponsePacket> {
		@Override
		protected ResponsePacket doInBackground(RequestPacket... args) {

			// The returned packet holds whatever the handler callbacks set while server.request
			// ran on this background thread.
			RequestPacket request = args[0];
			final ResponsePacket response = new ResponsePacket();

			TransServer server = new TransServer(Utility.getHttpServerHost(UserInfo.this));
			server.request(request, new ResponseHandler() {
				@Override
				public void onError(Object source, RequestPacket request, Exception e) {
					response.Error = new ResponseError();

					// Exact class comparison: only a ServerException itself is reported as a
					// server error; any other exception, subclasses included, is reported as a
					// network error.
					if (e.getClass().equals(ServerException.class)) {
						response.Error.Code = R.string.error_ServerErr;
						response.Error.Message = getString(R.string.error_ServerErr);
					} else {
						response.Error.Code = R.string.error_NetWorkErr;
						response.Error.Message = getString(R.string.error_NetWorkErr);
					}
				}

				@Override
				public void onReceive(Object source, RequestPacket request, String responseHtml, String sessionId) {
					// parseJson returning null means no error was found, and only then are the
					// body and session id kept.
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
			// Runs on the UI thread, so toasts and view changes are allowed here.
			if (response.Error != null) {
				Utility.showToast(UserInfo.this, response.Error.Message, Toast.LENGTH_LONG);
			} else {
				try {
					Object responseJson = new JSONParser().parse(response.ResponseHTML);
					JSONObject result = (JSONObject) responseJson;//json结果集合对象

					// 解析校验结果
					if (result.get("code").toString().equals(getString(R.string.Response_Code_Success))) {
						// A missing "data" leaves the path empty, so no headUrl update is sent.
						userPicPath=(result.get("data") != null)? result.get("data").toString() : "";
						if(userPicPath.length()>0){
							Utility.println("userPicPath:"+userPicPath);
							//更新用户头像地址到数据库
							userUpdate("headUrl", userPicPath);
						}
					}  else {
						Utility.showToast(UserInfo.this, result.get("msg").toString(), Toast.LENGTH_LONG);
					}
				} catch (ParseException e) {
					Utility.showToast(UserInfo.this, R.string.error_ServerErr, Toast.LENGTH_LONG);
					e.printStackTrace();
				}
			}
			
			// The dialog is closed and the pool slot released on the success, error and
			// parse-failure paths alike.
			Utility.cancelWaitDialog();
			
			AsyncTaskPool.finishTask(this);
		}
		
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			Utility.println("AsyncTaskNews Canceled");
		}
	}
	
	
	//aSyncTask:检查服务器端用户数据
	class AsyncTaskUserGet extends AsyncTask<RequestPacket, Void, ResponsePacket> {
		@Override
		protected ResponsePacket doInBackground(RequestPacket... args) {

			// 发送http请求
			RequestPacket request = args[0];
			// Filled by the handler callbacks below, the same way as in the upload task.
			final ResponsePacket response = new ResponsePacket();

			TransServer server = new TransServer(Utility.getHttpServerHost(UserInfo.this));
			server.request(request, new ResponseHandler() {
				@Override
				public void onError(Object source, RequestPacket request, Exception e) {
					response.Error = new ResponseError();

					if (e.getClass().equals(ServerException.class)) {
						response.Error.Code = R.string.error_ServerErr;
						response.Error.Message = getString(R.string.error_ServerErr);
					} else {
						response.Error.Code = R.string.error_NetWorkErr;
						response.Error.Message = getString(R.string.error_NetWorkErr);
					}
				}

				@Override
				public void onReceive(Object source, RequestPacket request, String responseHtml, String sessionId) {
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
			// Network and server errors arrive as response.Error and are shown as a toast without
			// touching the fields.
			if (response.Error != null) {
				Utility.showToast(UserInfo.this, response.Error.Message, Toast.LENGTH_LONG);
			} else {
				try {
					Object responseJson = new JSONParser().parse(response.ResponseHTML);
					JSONObject result = (JSONObject) responseJson;
	
					if (result.get("code").toString().equals(getString(R.string.Response_Code_Success))) {
						//获取用户相关信息
						Object jsonContent = new JSONParser().parse(result.get("data").toString());
						JSONObject entity = (JSONObject) jsonContent;
						
						txtUserName.setText((entity.get("username") != null)? entity.get("username").toString() : "");
						// A missing name shows the 未设置 placeholder, which onClick checks before
						// passing the name on.
						txtName.setText((entity.get("name") != null)? entity.get("name").toString() : "未设置");
						// M shows 男, F shows 女; any other value or a missing gender shows 未设置.
						txtGender.setText((entity.get("gender") != null)? 
								((entity.get("gender").toString().equals("M"))? "男" : 
									(entity.get("gender").toString().equals("F"))? "女" :"未设置")
								: "未设置");
						
						txtGrade.setText((entity.get("grade") != null)? entity.get("grade").toString() : "");
						txtNickName.setText((entity.get("nickname") != null)? entity.get("nickname").toString() : "");
						if(entity.get("headUrl") != null && entity.get("headUrl").toString().length()>0){
							userPic.setUrl("http://"+Utility.getHttpServerHost(UserInfo.this)+"/upload"+entity.get("headUrl").toString());
							userPic.autoDownload();
						}else{
							// Without a headUrl a default icon is chosen by gender; an unknown
							// gender leaves the current image in place.
							if(entity.get("gender") != null &&
									entity.get("gender").toString().equals("F")){
								userPic.setImageResource(R.drawable.ico_user_f);
							}else if(entity.get("gender") != null &&
									entity.get("gender").toString().equals("M")){
								userPic.setImageResource(R.drawable.ico_user_m);
							}
						}
					} else {
						Utility.showToast(UserInfo.this, result.get("msg").toString(), Toast.LENGTH_LONG);
					}
				} catch (ParseException e) {
					Utility.showToast(UserInfo.this, R.string.error_ServerErr, Toast.LENGTH_LONG);
					e.printStackTrace();
				}
			}
			
			Utility.cancelWaitDialog();
			AsyncTaskPool.finishTask(this);
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			Utility.println("AsyncTaskNews Canceled");
		}
	}
	
	/**
	 * The edit screens are opened with startActivity, not for a result, so reloading here is how
	 * their changes appear on return.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		//从服务器端读取用户数据
		UserGet();
	}
	
	/**
	 * Holds the running update task; used by the busy check in userUpdate.
	 */
	AsyncTaskUserUpdate taskUserUpdate = null;
	/**
	 * Sends one field per request as a single-key JSON object, e.g. {"headUrl":"/a.png"}; a
	 * headUrl value also reloads the avatar from the server at once.
	 */
	void userUpdate(String field,String fieldValue) {
		// An update requested while another is RUNNING, such as a gender pick during a headUrl
		// update, is dropped, not queued.
		if (taskUserUpdate != null && taskUserUpdate.getStatus().equals(AsyncTask.Status.RUNNING)) {
			Utility.println("taskUserUpdate is busy");
		} else {
			//更新图片
			if(field.equals("headUrl") && fieldValue.length()>0){
				userPic.setUrl("http://"+Utility.getHttpServerHost(UserInfo.this)+"/upload"+fieldValue);
				userPic.autoDownload();
			}
			
		
			Map<String,String> map = new HashMap<String, String>();
			
			map.put(field, fieldValue);
			
			String jsonData = JSONObject.toJSONString(map);
				
			Utility.println(jsonData);
			
			RequestPacket request = new RequestPacket();
			request.action = getString(R.string.action_member_userUpdate);
			request.body = jsonData;
			request.sessionId = Utility.getTicket(this).SessionId;
			
			//添加到异步任务队列
			taskUserUpdate = (AsyncTaskUserUpdate) AsyncTaskPool.addTask(new AsyncTaskUserUpdate());
			// Same order as UserGet: the dialog opens before the null check and is cancelled if
			// the pool refused the task.
			Utility.showWaitDialog(this, R.string.alert_wait, taskUserUpdate);
			//异步队列资源不足，无法提交任务，则取消等待效果
			if(taskUserUpdate==null){
				Utility.cancelWaitDialog();
			}else{
				taskUserUpdate.execute(request);
			}
		}
	}
	
	
	/**
	 * Sends one profile field and reports the outcome; it does not reload the profile.
	 */
	class AsyncTaskUserUpdate extends AsyncTask<RequestPacket, Void, ResponsePacket> {
		@Override
		protected ResponsePacket doInBackground(RequestPacket... args) {

			// 发送http请求
			RequestPacket request = args[0];
			final ResponsePacket response = new ResponsePacket();

			TransServer server = new TransServer(Utility.getHttpServerHost(UserInfo.this));
			server.request(request, new ResponseHandler() {
				@Override
				public void onError(Object source, RequestPacket request, Exception e) {
					response.Error = new ResponseError();

					if (e.getClass().equals(ServerException.class)) {
						response.Error.Code = R.string.error_ServerErr;
						response.Error.Message = getString(R.string.error_ServerErr);
					} else {
						response.Error.Code = R.string.error_NetWorkErr;
						response.Error.Message = getString(R.string.error_NetWorkErr);
					}
				}

				@Override
				public void onReceive(Object source, RequestPacket request, String responseHtml, String sessionId) {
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
			if (response.Error != null) {
				Utility.showToast(UserInfo.this, response.Error.Message, Toast.LENGTH_LONG);
			} else {
				try {
					Object responseJson = new JSONParser().parse(response.ResponseHTML);
					JSONObject result = (JSONObject) responseJson;
	
					// On success the photo popup is hidden even when the change was gender, then a
					// success toast is shown.
					if (result.get("code").toString().equals(getString(R.string.Response_Code_Success))) {
						
						btnSelectPic.hidePopup(); 
					     
						Utility.showToast(UserInfo.this, "修改成功!", Toast.LENGTH_LONG);
					} else {
						//错误代码处理
						Utility.gotoError(UserInfo.this,result.get("code").toString());
						Utility.showToast(UserInfo.this, result.get("msg").toString(), Toast.LENGTH_LONG);
					}
				} catch (ParseException e) {
					Utility.showToast(UserInfo.this, R.string.error_ServerErr, Toast.LENGTH_LONG);
					e.printStackTrace();
				}
			}
			
			Utility.cancelWaitDialog();
			AsyncTaskPool.finishTask(this);
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
			Utility.println("AsyncTaskRegisterCode Canceled");
		}
	}

	/**
	 * Renders Menu items as popup rows; the cancel row also shows its layout_line view, and every
	 * other row hides it.
	 */
	public class PopupAdapter extends BaseAdapter {

		private List<Menu> list;
		private int resource;
		private int selection;

		public PopupAdapter(Context context, int resource, List <Menu> objects) {
			initParams(resource, objects);
		}

		private void initParams(int resource, List <Menu> objects) {
			this.resource = resource;
			// -1 means no row has been pressed yet.
			this.selection = -1;
			this.list = objects;
		}

		public Object getItem(int position) {
			// Positions at or past the end give null.
			return position < list.size() ? list.get(position) : null;
		}

		public int getCount() {
			return list.size();
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final Menu menu = (Menu) getItem(position);
			View v;
			final ViewHolder holder;

			// Rows are recycled: a fresh row is inflated and its child views cached in a
			// ViewHolder tag; a reused row takes them back from the tag.
			if (convertView == null) {
				v = LayoutInflater.from(UserInfo.this).inflate(resource, null);
				holder = new ViewHolder();
				holder.tv = (TextView) v.findViewById(R.id.tv);
				holder.layout_line = (LinearLayout) v.findViewById(R.id.layout_line);
				v.setTag(holder);
			} else {
				v = convertView;
				holder = (ViewHolder) v.getTag();
			}
			
			holder.tv.setText(menu.name);
			
			// Visibility is set in both branches because a recycled row may carry the previous
			// row's state.
			if (menu.id.equals("cancel")) {
				holder.layout_line.setVisibility(View.VISIBLE);
			} else {
				holder.layout_line.setVisibility(View.GONE);
			}
			return v;
		}

		public void setPressPostion(int position) {
			this.selection = position;
		}

		class ViewHolder {
			TextView tv;
			LinearLayout layout_line;
		}
	}
	
	/**
	 * Back closes the screen; the name and nickname rows open their edit screens with the current
	 * value.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnBack:
				finish();
				break;
			case R.id.layoutSelectPic:
				btnSelectPic.showContextMenu();
				break;
			case R.id.linearName:
				Intent intent01 =new Intent(this,UserInfo_EditName.class);
				// The placeholder is not passed on, so the edit screen opens with no prefilled
				// name.
				if(!txtName.getText().equals("未设置")){
					intent01.putExtra("name", txtName.getText().toString());
				}
				startActivity(intent01);
				break;
			case R.id.linearNickName:
				Intent intent02 =new Intent(this,UserInfo_EditNickName.class);
				if(!txtNickName.getText().equals("未设置")){
					// The nickname goes under the extra key "name" as well, the same key the name
					// screen receives.
					intent02.putExtra("name", txtNickName.getText().toString());
				}
				startActivity(intent02);
				break;
		}
	}
}
