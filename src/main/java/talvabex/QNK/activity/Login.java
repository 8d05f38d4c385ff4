/*
 * Android login screen that also checks at start-up whether the installed app is the latest
 * version. Login turns either the typed fields or the stored Ticket into a JSON RequestPacket,
 * registers an AsyncTaskLogin through AsyncTaskPool and runs it behind a wait dialog. Each task's
 * doInBackground asks TransServer for the reply, and an anonymous ResponseHandler fills a shared
 * ResponsePacket. onPostExecute then parses the reply on the UI thread: it saves the ticket and
 * opens UserCenter, clears auto-login, or offers a download. The taskLogin and taskVersion fields
 * keep a second request of the same kind from starting while one is still running.
 */
package talvabex.QNK.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.dravovia.qnk.R;

import java.util.HashMap;
import java.util.Map;

import talvabex.QNK.entity.ResponseError;
import talvabex.QNK.entity.Ticket;
import talvabex.QNK.trans.RequestPacket;
import talvabex.QNK.trans.ResponseHandler;
import talvabex.QNK.trans.ResponsePacket;
import talvabex.QNK.trans.ServerException;
import talvabex.QNK.trans.TransServer;
import talvabex.QNK.util.Utility;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class Login extends Activity implements View.OnClickListener {
	private TextView tvForgetPwd;
	private TextView tvReg;

	private Button btnComfirm;
	private EditText txtUserName;
	private EditText txtPwd;
	private CheckBox chkAutoLogin;

	/**
	 * Hold the most recently started task, so the RUNNING checks can refuse a second one. Each is
	 * null before the first call, and also when AsyncTaskPool.addTask returned null.
	 */
	AsyncTaskLogin taskLogin = null;
	AsyncTaskVersion taskVersion = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		// BindView may already start an auto-login before the version check is queued.
		BindView();
		Version();
	}

	void BindView() {
		btnComfirm = (Button) findViewById(R.id.btnComfirm);
		btnComfirm.setOnClickListener(this);

		tvReg = (TextView) findViewById(R.id.tvReg);
		tvReg.setOnClickListener(this);

		tvForgetPwd = (TextView) findViewById(R.id.tvForgetPwd);
		tvForgetPwd.setOnClickListener(this);

		txtUserName = (EditText) findViewById(R.id.txtUserName);
		txtPwd = (EditText) findViewById(R.id.txtPwd);
		chkAutoLogin = (CheckBox) findViewById(R.id.chkAutoLogin);

		// onResume runs right after onCreate, so a fresh start asks for auto-login twice. The
		// RUNNING check in Login turns the second request away while the first is still in flight.
		Ticket ticket = Utility.getTicket(this);
		if (ticket != null && ticket.chkAutoLogin) {
			Login(true);// 自动登陆
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Ticket ticket = Utility.getTicket(this);
		if (ticket != null && ticket.chkAutoLogin) {
			Login(true);// 自动登陆
		}
	}

	/**
	 * When isauto is true, the credentials come from the stored Ticket and the form is not
	 * checked. When it is false, the typed fields are used and must be non-empty.
	 */
	void Login(Boolean isauto) {
		if (taskLogin != null
				&& taskLogin.getStatus().equals(AsyncTask.Status.RUNNING)) {
			Utility.println("taskLogin is busy");
			return;
		}
		if (!isauto) {
			int len = txtUserName.getText().length();
			// A length of 0 shows a toast and returns before any task or dialog is created.
			if (len <= 0) {
				Utility.showToast(this, "请输入用户名", Toast.LENGTH_LONG);
				return;
			}

			len = txtPwd.getText().length();
			if (len <= 0) {
				Utility.showToast(this, "请输入登录密码", Toast.LENGTH_LONG);
				return;
			}
		}else{
			
			// Ticking the box keeps the auto-login flag set when onPostExecute saves the new
			// ticket.
			chkAutoLogin.setChecked(true);			
		}
		


		
		Map<String, String> jsonMap = new HashMap<String, String>(); 
		if(!isauto){
			
			jsonMap.put("username", txtUserName.getText().toString());
			jsonMap.put("password", txtPwd.getText().toString());
		}else{
			
			// The ticket is read again here; if it is null, the method returns before any dialog
			// is shown.
			Ticket ticket = Utility.getTicket(this);
			if (ticket == null) {
				return;
			}else{
				jsonMap.put("username", ticket.UserName);
				jsonMap.put("password", ticket.PassWord);
				// Copying the stored values into the form matters, because onPostExecute saves the
				// password from txtPwd.
				txtUserName.setText(ticket.UserName);
				txtPwd.setText(ticket.PassWord);
			}
		}
		// For example, this produces {"username":"a","password":"b"}; the key order depends on
		// HashMap and is not fixed.
		String jsonData = JSONObject.toJSONString(jsonMap);
		RequestPacket request = new RequestPacket();
		request.action=getString(R.string.action_login);
		request.body=jsonData;
		taskLogin = (AsyncTaskLogin) AsyncTaskPool
				.addTask(new AsyncTaskLogin());
		// The dialog is shown before the null check; if the pool gave no task, the dialog is
		// cancelled at once.
		Utility.showWaitDialog(this, R.string.alert_wait, taskLogin);
		if (taskLogin == null) {
			Utility.cancelWaitDialog();
		}else{
			taskLogin.execute(request);
		}
	}

	@ 
	Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Utility.println("onActivityResult:" + requestCode);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvForgetPwd:
			startActivity(new Intent(this, ForgetPwd.class));
			break;
		case R.id.btnComfirm:
			Login(false);
			break;
		case R.id.tvReg:
			startActivity(new Intent(this, UserReg.class));
			break;
		default:
			break;
		}
	}
	
	/**
	 * Sends the installed versionCode so the server can say whether it is the latest. If the
	 * package lookup fails, the version stays 0.
	 */
	void Version() {
		if (taskVersion != null
				&& taskVersion.getStatus().equals(AsyncTask.Status.RUNNING)) {
			Utility.println("taskVersion is busy");
			return;
		}
		int version=0;
		
		PackageManager packageManager= this.getPackageManager();
		try{
			PackageInfo packageInfo =packageManager.getPackageInfo(this.getPackageName(), 0);
			version =packageInfo.versionCode;
		}catch(PackageManager.NameNotFoundException e){
			
		}
		Map<String, String> jsonMap = new HashMap<String, String>(); 
		jsonMap.put("version", String.valueOf(version));
		String jsonData = JSONObject.toJSONString(jsonMap);
		RequestPacket request = new RequestPacket();
		request.action=getString(R.string.action_versionCheck);
		request.body=jsonData;
		Ticket ticket = Utility.getTicket(this);
		// A session id is attached only when a ticket is stored.
		if (ticket != null) {
			request.sessionId = ticket.SessionId;
		}
		taskVersion = (AsyncTaskVersion) AsyncTaskPool
				.addTask(new AsyncTaskVersion());
		if (taskVersion == null) {
			Utility.cancelWaitDialog();
		}else{
			taskVersion.execute(request);
		}
	}

	/**
	 * Runs the login request off the UI thread and applies the result on it.
	 */
	class AsyncTaskLogin extends AsyncTask<RequestPacket, Void, ResponsePacket> {
		@Override
		protected ResponsePacket doInBackground(RequestPacket... args) {
			// response is final so the anonymous handler can write into it. It is returned right
			// after server.request, so only the fields the handler has set by then reach
			// onPostExecute.
			final RequestPacket request = args[0];
			final ResponsePacket response = new ResponsePacket();
			TransServer server = new TransServer(Utility.getHttpServerHost(Login.this));
			server.request(request, new ResponseHandler() {

				@Override
				public void onError(Object source, RequestPacket request,
						Exception e) {
					response.Error = new ResponseError();
					// The exact class is compared, so a subclass of ServerException is reported as
					// a network error.
					if (e.getClass() == ServerException.class) {
						response.Error.Code =R.string.error_ServerErr;
						response.Error.Message = getString(R.string.error_ServerErr);
					}else{
						response.Error.Code =R.string.error_NetWorkErr;
						response.Error.Message = getString(R.string.error_NetWorkErr);
					}
				}

				@Override
				public void onReceive(Object source, RequestPacket request,
						String responseHtml,String sessionId) {
					// A null from parseJson means no error, and only then are the body and session
					// id kept.
					response.Error = ResponseError.parseJson(responseHtml);
					if (response.Error == null) {
						response.ResponseHTML = responseHtml;
						response.SessionId=sessionId;
					}
				}

			});
			return response;
		}

		@Override
		protected void onPostExecute(ResponsePacket response) {
			// After an error toast, control still falls through to cancelWaitDialog and
			// finishTask.
			if (response.Error != null) {
				Utility.showToast(Login.this,response.Error.Message,Toast.LENGTH_LONG);
			}else{
				
				Object obj;
				try {
					obj = new JSONParser().parse(response.ResponseHTML);
					JSONObject jsonObject = (JSONObject) obj;
					// The reply's code is compared as text with the success code held in
					// resources.
					if(jsonObject.get("code").toString().equals(getString(R.string.Response_Code_Success))){
						
					    Ticket ticket = Ticket.parse(jsonObject.get("data").toString());
					    ticket.SessionId=response.SessionId;
						// The password and auto-login flag are stored only when the box is
						// checked. Otherwise the ticket holds the server data and the session id.
						if(chkAutoLogin.isChecked()){
							ticket.chkAutoLogin = true;
							ticket.PassWord = txtPwd.getText().toString();
						}
						Utility.saveTicket(Login.this,ticket,true);
						Utility.cancelWaitDialog();
						startActivity(new Intent(Login.this, UserCenter.class));
						// finish removes this screen, so Back from UserCenter does not return to
						// it.
						finish();
					}else{
						
						// On a rejected login, auto-login is cleared in the stored ticket so
						// onResume stops resubmitting the same credentials.
						Ticket ticket = Utility.getTicket(Login.this);
						if(ticket!=null){
							
						    ticket.chkAutoLogin = false;
						    Utility.saveTicket(Login.this,ticket,true);
						}
						Utility.gotoError(Login.this,jsonObject.get("code").toString());
						Utility.showToast(Login.this,jsonObject.get("msg").toString(),Toast.LENGTH_LONG);
					}
				} catch (ParseException e) {
					Utility.showToast(Login.this, R.string.error_ServerErr, Toast.LENGTH_LONG);
					e.printStackTrace();
				}
			}
			// Runs on every path, even after success already cancelled the dialog, so the pool
			// always releases this task.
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
	 * Same request flow as AsyncTaskLogin; only onPostExecute differs, turning the reply into an
	 * update prompt.
	 */
	class AsyncTaskVersion extends AsyncTask<RequestPacket, Void, ResponsePacket> {
		@Override
		protected ResponsePacket doInBackground(RequestPacket... args) {
			final RequestPacket request = args[0];
			final ResponsePacket response = new ResponsePacket();
			TransServer server = new TransServer(Utility.getHttpServerHost(Login.this));
			server.request(request, new ResponseHandler() {

				@Override
				public void onError(Object source, RequestPacket request,
						Exception e) {
					response.Error = new ResponseError();
					if (e.getClass() == ServerException.class) {
						response.Error.Code =R.string.error_ServerErr;
						response.Error.Message = getString(R.string.error_ServerErr);
					}else{
						response.Error.Code =R.string.error_NetWorkErr;
						response.Error.Message = getString(R.string.error_NetWorkErr);
					}
				}

				@Override
				public void onReceive(Object source, RequestPacket request,
						String responseHtml,String sessionId) {
					response.Error = ResponseError.parseJson(responseHtml);
					if (response.Error == null) {
						response.ResponseHTML = responseHtml;
						response.SessionId=sessionId;
					}
				}

			});
			return response;
		}

		@Override
		protected void onPostExecute(ResponsePacket response) {
			if (response.Error != null) {
				Utility.showToast(Login.this,response.Error.Message,Toast.LENGTH_LONG);
			}else{
				
				Object obj;
				try {
					obj = new JSONParser().parse(response.ResponseHTML);
					JSONObject jsonObject = (JSONObject) obj;
					if(jsonObject.get("code").toString().equals(getString(R.string.Response_Code_Success))){
						
						Object jsonContent = new JSONParser().parse(jsonObject.get("data").toString());
						JSONObject entity = (JSONObject) jsonContent;
						// Any isLatest text other than "true", including "false", shows the update
						// dialog.
						if(!entity.get("isLatest").toString().equals("true")){
							
							AlertDialog.Builder builder = new AlertDialog.Builder(Login.this)
							.setTitle(getString(R.string.Setting_version_foundnew))
							.setMessage("检查到新版本，是否现在下载更新版本？")
							.setPositiveButton("现在更新", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// The download address is the file host path followed by
									// downloadUrl. For example, "h/" plus "app.apk" gives
									// "h/app.apk", which is opened with ACTION_VIEW.
									Uri uri = Uri.parse(new StringBuilder(String.valueOf(Utility.getHttpServerHostFilePath(Login.this)))
									.append(entity.get("downloadUrl").toString())
									.toString());
									Intent intent = new Intent(Intent.ACTION_VIEW, uri);
									startActivity(intent);
								}
							});
							// The neutral button only closes the dialog and leaves the current
							// version in place.
							builder.setNeutralButton("下次再更新", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
								}
							});
							builder.create().show();
						}
					}else{
						
						// A non-success code is passed to Utility.gotoError, and the server's msg
						// is then shown as a toast.
						Utility.gotoError(Login.this,jsonObject.get("code").toString());
						Utility.showToast(Login.this,jsonObject.get("msg").toString(),Toast.LENGTH_LONG);
					}
				} catch (ParseException e) {
					// Unlike login, a parse failure here is only printed, and the user sees
					// nothing.
					e.printStackTrace();
				}
			}
			// The wait dialog is cancelled and the task is released whatever the outcome.
			Utility.cancelWaitDialog();
			AsyncTaskPool.finishTask(this);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Utility.println("AsyncTaskNews Canceled");
		}
	}
}
