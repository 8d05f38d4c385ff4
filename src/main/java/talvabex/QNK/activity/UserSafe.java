/*
 * Shows the signed-in member's account security screen: it fetches the username, email and phone
 * from the server and opens the binding or password screens when a row is tapped. onCreate calls
 * BindView, which wires the listeners and then calls UserGet; onResume calls UserGet again.
 * UserGet sends an empty-body request with the stored session id through an AsyncTask registered
 * in AsyncTaskPool and shows a wait dialog. The task's onPostExecute fills the three text views,
 * closes the dialog and releases the task from the pool. PopupAdapter supplies the rows for a
 * popup menu of Menu items.
 */
package talvabex.QNK.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dravovia.qnk.R;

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
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * One listener serves the back button and all four rows, and onClick dispatches on the view id.
 */
public class UserSafe extends BaseActivity implements View.OnClickListener{
	private Button btnBack;
	private TextView txtUserName,txtPhone,txtEmail;
	private LayoutInflater inflater;
	private PopupButton btnSelectPic;
	private LinearLayout linearPhone,linearEmail,linearSecurity,linearPwd;
	
	@Override
	 public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  setContentView(R.layout.usersafe);
	  BindView();
	 }	
	
	@Override
	void BindView(){
		btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		
		txtUserName = (TextView)findViewById(R.id.txtUserName);
		txtPhone    = (TextView)findViewById(R.id.txtPhone);
		txtEmail    = (TextView)findViewById(R.id.txtEmail);
		
		linearPhone = (LinearLayout)findViewById(R.id.linearPhone);
		linearPhone.setOnClickListener(this);
		
		linearEmail = (LinearLayout)findViewById(R.id.linearEmail);
		linearEmail.setOnClickListener(this);
		
		linearSecurity = (LinearLayout)findViewById(R.id.linearSecurity);
		linearSecurity.setOnClickListener(this);
		
		linearPwd = (LinearLayout)findViewById(R.id.linearPwd);
		linearPwd.setOnClickListener(this);

		// The fields must be bound before this call, because onPostExecute writes into
		// txtUserName, txtEmail and txtPhone.
		UserGet();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)	{
	 super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Keeps the last task so that UserGet can tell whether a fetch is still running.
	 */
	AsyncTaskUserGet taskUserGet = null;
	
	void UserGet(){
		// On first start onCreate and onResume both call UserGet, and this guard normally makes
		// the second call return while the first task is running.
		if (taskUserGet!=null && taskUserGet.getStatus().equals(AsyncTask.Status.RUNNING)) {
			Utility.println("taskUserGet is busy");
			return;
		}
		
	 
		// 填充请求数据
		Map<String, String> jsonMap = new HashMap<String, String>();
		// The empty map serializes to an empty JSON object, so the request body carries no fields
		// and the member is identified only by the session id below.
		String jsonData = JSONObject.toJSONString(jsonMap);
		
		RequestPacket request   = new RequestPacket();
		request.action          = getString(R.string.action_member_userget);
		request.body            = jsonData;
		request.sessionId = Utility.getTicket(this).SessionId;
		
	 // 开启线程处理任务
		taskUserGet = (AsyncTaskUserGet) AsyncTaskPool.addTask(new AsyncTaskUserGet());
		Utility.showWaitDialog(this,R.string.alert_wait,taskUserGet);
		// The dialog is shown before this check, so the null branch has to close it again.
		if (taskUserGet==null) {
			Utility.cancelWaitDialog();
		} else {
			taskUserGet.execute(request);
		}
	}
	
	class AsyncTaskUserGet extends AsyncTask<RequestPacket, Void, ResponsePacket> {
		// 业务处理线程
		@Override
		protected ResponsePacket doInBackground(RequestPacket... args) {
			RequestPacket request = args[0];
			// Declared final so the anonymous handler can fill it in; whatever the callbacks have
			// set when request returns is what gets returned.
			final ResponsePacket response = new ResponsePacket();
			TransServer server = new TransServer(Utility.getHttpServerHost(UserSafe.this));
			server.request(request, new ResponseHandler() {
				@Override public void onError(Object source, RequestPacket request,Exception e) {
					response.Error = new ResponseError();
					// This compares the exact class, so a subclass of ServerException is reported
					// as a network error.
					if (e.getClass().equals(ServerException.class)){
						// Code holds the string resource id, and Message holds its text.
						response.Error.Code    = R.string.error_ServerErr;
						response.Error.Message = getString(R.string.error_ServerErr);
					}else{
						response.Error.Code    = R.string.error_NetWorkErr;
						response.Error.Message = getString(R.string.error_NetWorkErr);
					}
				}
				@Override public void onReceive(Object source,RequestPacket request, String responseHtml,String sessionId) {
					// A non-null result from parseJson marks the reply as an error, and
					// ResponseHTML and SessionId are then left unset.
					response.Error = ResponseError.parseJson(responseHtml);
					if (response.Error!=null) return;
					response.ResponseHTML = responseHtml;
					response.SessionId    = sessionId;
				}
			});
			return response;
		}

		// 主线程处理相关的UI更新
		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(ResponsePacket response) {
			if (response.Error != null) {
				Utility.showToast(UserSafe.this, response.Error.Message, Toast.LENGTH_LONG);
			} else {
				try {
					Object obj = new JSONParser().parse(response.ResponseHTML);
					JSONObject objRes = (JSONObject) obj;
					// Success is decided by comparing the reply's code as a string with the
					// success code resource.
					if (objRes.get("code").toString().equals(getString(R.string.Response_Code_Success))) {
						//响应Json数据模板
						Object retData = new JSONParser().parse(objRes.get("data").toString());
						JSONObject entity = (JSONObject) retData;
	       
						txtUserName.setText(entity.get("username")!=null ? entity.get("username").toString():"");
						// A missing email or phone shows the placeholder "未绑定", and the phone
						// row's click handler compares against this same placeholder.
						txtEmail.setText(entity.get("email")!=null ? entity.get("email").toString():"未绑定");
						txtPhone.setText(entity.get("telephone")!=null ? entity.get("telephone").toString():"未绑定");
					} else {
						// For a non-success code, gotoError is called first and then the server's
						// msg is shown as a toast.
						Utility.gotoError(UserSafe.this, objRes.get("code").toString());
						Utility.showToast(UserSafe.this,objRes.get("msg").toString(), Toast.LENGTH_LONG);
					}
				} catch (ParseException e1) 	{
					// A reply that is not valid JSON is reported with the generic server error
					// text.
					Utility.showToast(UserSafe.this, R.string.error_ServerErr, Toast.LENGTH_LONG);
					e1.printStackTrace();
				} 
			}
			// These two steps run after the success, error and parse-failure branches alike.
			Utility.cancelWaitDialog();
			//结束任务
			AsyncTaskPool.finishTask(this);
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Only logs; AsyncTask does not call onPostExecute for a cancelled task.
			Utility.println("AsyncTaskUserGet Canceled");
		}
	}//AsyncTask End	
	
	@Override
	protected void onResume() {
		super.onResume();
		UserGet();
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()){
		   case R.id.btnBack:
			   this.finish();
			   break;
		   case R.id.linearSecurity:
			   Intent intentSecurity = new Intent(this,MemberValidType.class);
			   // All three binding rows open MemberValidType, and bindType tells it which kind: Q
			   // for security, T for phone, E for email.
			   intentSecurity.putExtra("bindType", "Q");
			   startActivity(intentSecurity);	
			   break;
		   case R.id.linearPhone:
			   Intent intent = new Intent(this,MemberValidType.class);
			   if(!txtPhone.getText().equals("未绑定")){
				   intent = new Intent(this,MemberValidType.class);
			   }
			   intent.putExtra("bindType", "T");
			   startActivity(intent);	
			   break;
		   case R.id.linearEmail:
			   Intent intentEmail = new Intent(this,MemberValidType.class);
			   intentEmail.putExtra("bindType", "E");
			   startActivity(intentEmail);	
			   break;
		   case R.id.linearPwd:
			   Intent intentUpd = new Intent(this,UserInfo_EditPwd.class);
			   startActivity(intentUpd);	
			   break;
		}	
	}
	
	/**
	 * Adapter over a list of Menu items; every row is inflated from the layout id passed in.
	 */
	public class PopupAdapter extends BaseAdapter {
		//存放数据源的所有数据
		private List<Menu> list; 
		private int resource;
		//声明一个变量存放被选中item的位置
		private int selection; 
 
		public PopupAdapter(Context context,  int resource, List<Menu> objects) {
			initParams(resource, objects);
	
		}
	
		private void initParams(int resource, List<Menu> objects) {
			this.resource = resource; 
			// A selection of -1 means no item is chosen until setPressPostion sets one.
			this.selection = -1;
			this.list = objects;
		}
	
		public Object getItem(int position) {
			// A position past the end returns null instead of throwing.
			return position < list.size() ? list.get(position) : null;
		}

		public int getCount() {
			return list.size();
		}

		public long getItemId(int position) {
			// The row id is simply the position.
			return position;
		}
	
		@Override 	
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;	
			//建立ViewHolder将需要用到的控件放入其中
			ViewHolder holder;
			Menu s = (Menu) getItem(position);
			// New rows are inflated and a ViewHolder is attached as the view's tag; recycled rows
			// reuse the cached holder and skip the findViewById lookups.
			if (convertView == null) {
				view = inflater.from(UserSafe.this).inflate(resource, null);
				holder = new ViewHolder();
				holder.tv = (TextView) view.findViewById(R.id.tv);
				holder.layout_line = (LinearLayout)view.findViewById(R.id.layout_line);
				
				view.setTag(holder);
				} else {
					view = convertView;
					//使用holder中的控件作为初始值
					holder = (ViewHolder) view.getTag();  
				}

			//更新控件状态 将数据显示在item中
			holder.tv.setText(s.name);
			// The divider is shown only on the item whose id is "cancel" and is hidden on the
			// rest, which also resets recycled rows.
			if (s.id.equals("cancel")){holder.layout_line.setVisibility(View.VISIBLE);} else {holder.layout_line.setVisibility(View.GONE);}
         
            return view;
		}
 
			public void setPressPostion(int position) {
				this.selection = position;
			}

			//定义一个存放Item中所有控件的类
			class ViewHolder {
				TextView tv;  
				LinearLayout layout_line;
			}

		}	
}
