/*
 * Splash screen that sets up the global image loader, reads the saved ticket and routes the user
 * after a short timer delay. The timer thread counts up the shared idx. Once idx reaches 10, it
 * hands control to the main thread: a saved ticket marked for auto-login leads to Login, otherwise
 * the Login screen opens and this one closes. Login sends the stored username and password through
 * AsyncTaskLogin. Its onPostExecute saves the returned ticket and opens UserCenter on success,
 * shows the error otherwise, and finishes this activity either way.
 */
package talvabex.QNK.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import cn.dravovia.qnk.R;

import com.mobclick.android.MobclickAgent;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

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

public class Welcome extends Activity {

    private static final int REQUEST_CODE_SETTING = 1001;

    /**
     * Static, so every instance shares it; Loading resets it to 1 before each countdown.
     */
    static int idx = 0;
    Ticket ticket;
    Timer tr;

    /**
     * The login task in flight, if any; Login drops a new request while this one is RUNNING.
     */
    AsyncTaskLogin taskLogin = null;

    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.welcome);

	// ImageLoader has to be initialised before it displays anything, so this runs before the rest
	// of startup.
	InitImageLoadConfig();
	
	// May be null when nothing is saved; the countdown branch checks for that before using it.
	ticket = Utility.getTicket(this);
	Loading();

    }

    void Loading() {
	idx = 1;
	tr = new Timer();
	// Ticks every 100 ms starting at 0 ms on a timer thread: the tick at k*100 ms leaves idx at
	// k+2, so idx reaches 10 on the 800 ms tick.
	tr.schedule(new TimerTask() {
	    public void run() {
		idx++;

		if (Welcome.idx >= 10) {
		    // This stops the timer and its thread, so the branch below runs once, on the main
		    // thread.
		    tr.cancel();
		    // run is called on the timer thread, so screen changes are posted to the main thread.
		    runOnUiThread(new Runnable() {
		    public void run() {
		    if (ticket != null) {
			if (ticket.chkAutoLogin) {
			    Login(true);
			} else {
			    Intent intent = new Intent(Welcome.this, Login.class);
			    startActivity(intent);
			    finish();
			}
		    } else {
			Intent intent = new Intent(Welcome.this, Login.class);
			startActivity(intent);
			finish();
		    }
		    }
		    });
		}
	    }
	}, 0, 100);
    }

    void Login(Boolean isauto) {
	if (taskLogin != null && taskLogin.getStatus().equals(AsyncTask.Status.RUNNING)) {
	    Utility.println("taskLogin is busy");
	    return;
	}

	Map<String, String> jsonMap = new HashMap<String, String>();
	// ticket is non-null here because the countdown calls Login only after checking it.
	jsonMap.put("username", ticket.UserName);
	jsonMap.put("password", ticket.PassWord);

	String jsonData = JSONObject.toJSONString(jsonMap);

	RequestPacket request = new RequestPacket();
	request.action = getString(R.string.action_login);
	request.body = jsonData;

	// A null from the pool means no task was made, so nothing is sent and only the wait dialog is
	// closed.
	taskLogin = (AsyncTaskLogin) AsyncTaskPool.addTask(new AsyncTaskLogin());
	if (taskLogin == null) {
	    Utility.cancelWaitDialog();
	} else {
	    taskLogin.execute(request);
	}
    }
    
    void InitImageLoadConfig() {
	// Defaults for every display: memory and disk caching, RGB_565 decoding with in-sample
	// scaling, corners rounded by 5 px, and fixed drawables while loading, for empty URIs and on
	// failure.
	DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
	.cacheInMemory(true).cacheOnDisc(true)
	.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
	.bitmapConfig(Bitmap.Config.RGB_565)
	.showImageOnLoading(R.drawable.ic_launcher)
	.showImageForEmptyUri(R.drawable.bg_img)
	.showImageOnFail(R.drawable.bg_img)	
	.displayer(new RoundedBitmapDisplayer(5))
	.build();
	
	// Limits decoded images in the memory cache to 480x800 and the weak memory cache to 2 MB, and
	// the disk cache to 50 MB or 1000 files.
	ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
	.memoryCacheExtraOptions(480, 800)
	.memoryCache(new WeakMemoryCache())
	.memoryCacheSize(2 * 1024 * 1024)
	.discCacheSize(50 * 1024 * 1024)
	.discCacheFileCount(1000)
	.defaultDisplayImageOptions(defaultOptions)
	.build();
	
	ImageLoader.getInstance().init(config);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
	    Intent data) {
	Utility.println("onActivityResult:" + requestCode);
    }

    class AsyncTaskLogin extends AsyncTask<RequestPacket, Void, ResponsePacket> {

	@Override
	protected ResponsePacket doInBackground(RequestPacket... args) {
	    RequestPacket request = args[0];

	    // Final so the anonymous handler can fill it; an Error left null marks success.
	    final ResponsePacket response = new ResponsePacket();

	    TransServer server = new TransServer(Utility.getHttpServerHost(Welcome.this));
	    server.request(request, new ResponseHandler() {

		@Override
		public void onError(Object source, RequestPacket request,
			Exception e) {
		    response.Error = new ResponseError();

		    // Exact class match: only ServerException itself is a server error, and any other
		    // exception, including a subclass, is reported as a network error.
		    if (e.getClass().equals(ServerException.class)) {
			response.Error.Code = R.string.error_ServerErr;
			response.Error.Message = getString(R.string.error_ServerErr);
		    } else {
			response.Error.Code = R.string.error_NetWorkErr;
			response.Error.Message = getString(R.string.error_NetWorkErr);
		    }
		}

		@Override
		public void onReceive(Object source, RequestPacket request,
			String responseHtml,String sessionId) {
		    // A body that parses as a Code/Message error is a failure; only otherwise are the body
		    // and session id kept.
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
		Utility.showToast(Welcome.this, response.Error.Message,
			Toast.LENGTH_LONG);
	    } else {
		try {

		    Object responseJson = new JSONParser().parse(response.ResponseHTML);
		    JSONObject result = (JSONObject) responseJson;

		    String resultCode = result.get("code").toString();
		    // Success is decided by comparing the reply's code with a string resource.
		    if (resultCode.equals(getString(R.string.Response_Code_Success))) {
			Ticket ticket = Ticket.parse(result.get("data")
				.toString());
			ticket.SessionId = response.SessionId;
			ticket.chkAutoLogin = true;
			// Ticket.parse leaves the password empty, so the one used for this login is copied in
			// before saving.
			ticket.PassWord = Welcome.this.ticket.PassWord;
			Utility.saveTicket(Welcome.this, ticket, true);

			Utility.cancelWaitDialog();

			startActivity(new Intent(Welcome.this, UserCenter.class));
			Welcome.this.finish();
		    } else {
			// Any other code goes to gotoError, and the reply's msg is shown.
			Utility.gotoError(Welcome.this, result.get("code")
				.toString());
			Utility.showToast(Welcome.this, result.get("msg")
				.toString(), Toast.LENGTH_LONG);
		    }

		} catch (ParseException e) {
		    // A reply that is not JSON and data that Ticket.parse rejects both end here.
		    Utility.showToast(Welcome.this, R.string.error_ServerErr, Toast.LENGTH_LONG);
		    e.printStackTrace();
		}
	    }

	    // This runs on every path, including failure and ParseException, so the activity always
	    // closes after a login attempt; a failed one opens the Login screen first.
	    if (!isFinishing()) {
		startActivity(new Intent(Welcome.this, Login.class));
	    }
	    Utility.cancelWaitDialog();
	    // Matches the addTask in Login and runs on every path once the result is handled.
	    AsyncTaskPool.finishTask(this);    
	    
	    Welcome.this.finish();
	}

	@Override
	protected void onCancelled() {
	    super.onCancelled();
	    // A cancelled login closes the splash screen without opening another screen.
	    Welcome.this.finish();
	    Utility.println("AsyncTaskNews Canceled");
	}
    }
    
    @Override
    protected void onDestroy() {
	super.onDestroy();
	// Stops pending ticks if the activity goes away before the countdown ends.
	tr.cancel();
    }

    @Override
    protected void onResume() {
	super.onResume();
	MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
	super.onPause();
	MobclickAgent.onPause(this);
    }
}
