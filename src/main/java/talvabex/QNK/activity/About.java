/*
 * Screen with a quit button and a back button, where quit logs the user out on the server and back
 * just closes the screen. logout builds a request and runs an AsyncTaskLogout that is first
 * registered in AsyncTaskPool. The task sends the request through TransServer in the background
 * and gathers the callback results into one ResponsePacket. onPostExecute then shows the error, or
 * on success stores a cleared ticket, opens Login and finishes this activity. Either way it
 * removes the task from the pool.
 */
package talvabex.QNK.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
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

public class About extends BaseActivity implements OnClickListener
{
	private Button btnQuit;
	private Button btnBack;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// 使用Activity的View树
		this.setContentView(R.layout.about);
		// BindView must follow setContentView, because findViewById only finds buttons in the
		// layout that is already inflated.
		BindView();
	}

	void BindView()
	{
		btnQuit = (Button) findViewById(R.id.btnQuit);
		btnQuit.setOnClickListener(this);
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
	}

	/**
	 * Holds the last logout task so a second tap is ignored while a request is still RUNNING; a
	 * finished task does not block a new one.
	 */
	AsyncTaskLogout taskLogout = null;

	/**
	 * 注销当前用户
	 */
	void logout()
	{
		if (taskLogout != null
				&& taskLogout.getStatus()
						.equals(AsyncTask.Status.RUNNING))
		{
			Utility.println("taskLogout is busy");
			return;
		}
		
		Map<String, String> list = new HashMap<String, String>();
		// The map is empty, so the body sent is the JSON text "{}".
		String jsonData = JSONObject.toJSONString(list);
		Utility.println(jsonData);

		RequestPacket request = new RequestPacket();
		request.action = getString(R.string.action_logout);
		request.body = jsonData;
		// The session id comes from the saved ticket and tells the server which session to end.
		request.sessionId = Utility.getTicket(this).SessionId;

		// addTask returns null when the pool already holds a task with the same hashCode or has
		// 100 entries, and then no request is sent.
		taskLogout = (AsyncTaskLogout) AsyncTaskPool.addTask(new AsyncTaskLogout());
		if (taskLogout == null)
		{
			Utility.cancelWaitDialog();
		} else
		{
			taskLogout.execute(request);
		}
	}

	class AsyncTaskLogout extends AsyncTask<RequestPacket, Void, ResponsePacket>
	{
		@Override
		protected ResponsePacket doInBackground(final RequestPacket... args)
		{
			RequestPacket request = args[0];

			// Final so the anonymous handler can fill it; it is returned with whatever fields the
			// callbacks set before server.request returned.
			final ResponsePacket response = new ResponsePacket();

			TransServer server = new TransServer(Utility.getHttpServerHost(About.this));
			server.request(request, new ResponseHandler()
			{
				@Override
				public void onError(Object source, RequestPacket request, Exception e)
				{
					response.Error = new ResponseError();
					// Exact class comparison, so only a plain ServerException maps to the server
					// error; a subclass or any other exception is reported as a network error.
					if (e.getClass().equals(ServerException.class))
					{
						response.Error.Code = R.string.error_ServerErr;
						response.Error.Message = getString(R.string.error_ServerErr);
					} else
					{
						response.Error.Code = R.string.error_NetWorkErr;
						response.Error.Message = getString(R.string.error_NetWorkErr);
					}
				}

				@Override
				public void onReceive(Object source, RequestPacket request, String responseHtml, String sessionId)
				{
					// A null result from parseJson means the reply carries no error, and only then
					// are the body and session id kept.
					response.Error = ResponseError.parseJson(responseHtml);
					if (response.Error == null)
					{
						response.ResponseHTML = responseHtml;
						response.SessionId = sessionId;
					}
				}
			});
			return response;
		}

		@Override
		protected void onPostExecute(ResponsePacket response)
		{
			// 退出成功或者失败都需要取消对话框
			if( response.Error != null )
			{
				Utility.showToast(About.this, response.Error.Message, Toast.LENGTH_LONG);
			}
			else
			{
				Utility.showToast(About.this, "退出成功", Toast.LENGTH_LONG);
				// Overwrites the stored ticket with one that has auto-login off and an empty
				// password.
				Ticket ticket = new Ticket();
				ticket.chkAutoLogin = false;
				ticket.PassWord = "";
				Utility.saveTicket(About.this, ticket, true);
				About.this.startActivity(new Intent(About.this, Login.class));
				About.this.finish();
			}
			Utility.cancelWaitDialog();
			// Runs on both branches so the task's slot in the pool is freed and a later logout can
			// register again.
			AsyncTaskPool.finishTask(this);
		}
		
		@Override
		protected void onCancelled()
		{
			super.onCancelled();
			Utility.println("AsyncTaskLogout Canceled");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Utility.println("onActivityResult:" + requestCode);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btnQuit:
				logout();
				break;
			case R.id.btnBack:
				this.finish();
				break;
			default:
				break;
		}
	}
}
