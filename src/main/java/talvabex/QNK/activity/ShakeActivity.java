/*
 * Turns a physical shake into a server request. ShakeListener samples the accelerometer and
 * reports a shake when movement speed passes a threshold. The activity accepts at most one shake
 * every five seconds, plays a frame animation and a sound, and when the animation ends sends the
 * user's ticket details through AsyncTaskShake. The listener registers when it is constructed,
 * registers again in onResume and unregisters in onPause. Replies are parsed with Gson into
 * ShakeResponse and shown as a toast chosen by errno.
 */
package talvabex.QNK.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import cn.dravovia.qnk.R;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import talvabex.QNK.entity.ShakeResponse;
import talvabex.QNK.entity.Ticket;
import talvabex.QNK.trans.RequestPacket;
import talvabex.QNK.trans.ResponseHandler;
import talvabex.QNK.trans.TransServer;
import talvabex.QNK.util.Base64;
import talvabex.QNK.util.Cryptos;
import talvabex.QNK.util.DesEncrypt;
import talvabex.QNK.util.Utility;
import talvabex.QNK.views.AnimationImageView;

import org.json.simple.JSONObject;

public class ShakeActivity extends BaseActivity {
	private ShakeListener mShakeListener = null;
	private AnimationDrawable mAnimationDrawable;
	private AnimationImageView mIvShakeAnimation;
	private SoundPool mSoundPool;
	private int mMusic;
	private AudioManager mAudioManager;
	private String name;
	private String userId;
	private String phone;
	private String userName;
	AsyncTaskShake taskShake = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shake);
		BindView();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// mShakeListener is created in BindView during onCreate, which always runs before the
		// first onResume, so it is non-null here.
		mShakeListener.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering while paused stops sensor callbacks and shake detection in the background.
		mShakeListener.stop();
	}

	@Override
	void BindView() {
		mIvShakeAnimation = (AnimationImageView) findViewById(R.id.iv_shake_animation);
		mAnimationDrawable = (AnimationDrawable) mIvShakeAnimation
				.getDrawable();

		initMusic();
		// Starts on the empty animation so no shake frames show before the first shake.
		mIvShakeAnimation.loadAnimation(R.drawable.anim_empty);
		// Ticket values are copied once here; request_shake sends these cached copies.
		Ticket tk = Utility.getTicket(this);
		name = tk.Name;
		userId = String.valueOf(tk.UserId);
		userName = tk.UserName;
		phone = tk.Telephone;

		mShakeListener = new ShakeListener(this);
		mShakeListener.setOnShakeListener(new OnShakeListener() {
			public void onShake() {
				long mShakeCurrentUpdateTime = System.currentTimeMillis();

				// mGrouplastUpdateTime starts at 0, so the first shake always passes; later shakes
				// within 5000 ms of the last accepted one are ignored, e.g. shakes 1000 ms and
				// 4000 ms after an accepted one do nothing.
				if ((mShakeCurrentUpdateTime - mGrouplastUpdateTime) >= 5000) {
					mGrouplastUpdateTime = mShakeCurrentUpdateTime;
					// 加载摇一摇动画
					loadShakeAnimation();
					startVibrato();
					startMusic();
				}
			}
		});
	}

	/**
	 * Time in milliseconds of the last accepted shake, shared by every onShake call.
	 */
	private long mGrouplastUpdateTime;

	// 设置屏幕旋转
	private void setRotation() {
		int screen = Settings.System.getInt(getApplicationContext()
				.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION,
				0);
		// 1代表开启屏幕自动旋转，0代表关闭动自动旋转
		if (screen == 0) {
			// 开启屏幕自动旋转
			Settings.System.putInt(getContentResolver(),
					Settings.System.ACCELEROMETER_ROTATION, 1);
		}

	}

	private void startMusic() {
		float audioMaxVolumn = getVolume();

		// Ring volume divided by 7 sets the playback volume, e.g. ring volume 7 gives 1.0 and 3
		// gives about 0.43.
		float volumnCurrent = audioMaxVolumn / 7;

		// Plays at full volume on both channels at 1.4 times normal rate, then setVolume lowers
		// the returned stream to the computed level.
		int streamID = mSoundPool.play(mMusic, 1, 1, 0, 0, 1.4f);

		mSoundPool.setVolume(streamID, volumnCurrent, volumnCurrent);

	}

	private void initMusic() {

		mSoundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5); // 第一个参数为同时播放数据流的最大个数，第二数据流类型，第三为声音质量
		// The returned sound id is what startMusic plays.
		mMusic = mSoundPool.load(this, R.raw.shake_loading, 1); // 第2个参数为res/raw里的声音资源，第3个为音乐的优先级

	}

	private int getVolume() {
		// The AudioManager is fetched again on each call and kept in the field.
		mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

		int audioCurrentVolumn = mAudioManager
				.getStreamVolume(AudioManager.STREAM_RING); // 获取铃声音量值

		Log.i("STREAM_RING", audioCurrentVolumn + "");

		return audioCurrentVolumn;

	}

	public void startVibrato() {
	}

	// 请求代码
	private void request_shake() {
		// A null or finished task lets a new request start; while one runs, further finished
		// animations send nothing.
		if (taskShake == null
				|| !taskShake.getStatus().equals(AsyncTask.Status.RUNNING)) {

			// 转网络请求
			Map<String, String> contentMap = new HashMap<String, String>();
			// The four ticket values are serialized as one JSON object and encrypted as a whole.
			contentMap.put("mobile", phone);
			contentMap.put("name", name);
			contentMap.put("userId", userId);
			contentMap.put("userName", userName);

			String strContent = JSONObject.toJSONString(contentMap);
			String encString = null;
			try {
				// Assigns the shared static key on DesEncrypt before each encryption, so any other
				// reader of DesEncrypt.defaultKey sees this value afterwards.
				DesEncrypt.defaultKey = "YOUR_DES_KEY";
				byte[] encString2 = Cryptos.desCrypto(strContent.getBytes(),
						DesEncrypt.defaultKey);
				// The encrypted bytes are Base64-encoded to fit in a JSON string; if any step
				// throws, the trace is printed and encString stays null.
				encString = Base64.encode(encString2);
			} catch (Exception e) {
				e.printStackTrace();
			}

			Map<String, String> m = new HashMap<String, String>();
			m.put("encString", encString);
			// The body carries only encString, and no sessionId is set on this request.
			String c = JSONObject.toJSONString(m);

			RequestPacket request = new RequestPacket();
			request.action = getString(R.string.action_shake);
			request.body = c;

			taskShake = (AsyncTaskShake) AsyncTaskPool
					.addTask(new AsyncTaskShake());
			// The wait dialog is shown before the null check, so a null from AsyncTaskPool.addTask
			// is followed by closing it at once.
			Utility.showWaitDialog(this, R.string.alert_wait, taskShake);
			if (taskShake == null) {
				Utility.cancelWaitDialog();
			} else {
				taskShake.execute(request);
			}

		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

	}

	public void loadShakeAnimation() {
		mIvShakeAnimation.loadAnimation(R.drawable.shake_animation,
				new AnimationImageView.OnFrameAnimationListener() {
					@Override
					public void onStart() {
					}

					@Override
					public void onEnd() {
						// Returns the view to the empty animation; the request is sent only after
						// the shake animation has finished.
						mIvShakeAnimation.loadAnimation(R.drawable.anim_empty);
						// 请求代码逻辑
						request_shake();

					}
				});
	}

	/**
	 * Reports a shake from accelerometer samples taken at least 50 ms apart, and registers itself
	 * as soon as it is constructed.
	 */
	public class ShakeListener implements SensorEventListener {
		private SensorManager mSensorManager;
		private float mLastX;
		private float mLastY;
		private float mLastZ;
		private long mLastUpdateTime;

		// 速度阈值，当摇晃速度达到这值后产生作用
		private static final int SPEED_SHRESHOLD = 1500;
		// 两次检测的时间间隔
		private static final int UPTATE_INTERVAL_TIME = 50;

		// 传感器
		private Sensor mSensor;
		// 重力感应监听器
		private OnShakeListener onShakeListener;
		// 上下文
		private Context mContext;

		// 构造器
		public ShakeListener(Context c) {
			mContext = c;
			startNew();
		}

		// 开始
		public void startNew() {
			// Without a SensorManager, mSensor stays null and start and stop do nothing.
			mSensorManager = (SensorManager) mContext
					.getSystemService(Context.SENSOR_SERVICE);
			if (mSensorManager != null) {
				mSensor = mSensorManager
						.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			}
			start();
		}

		/**
		 * 开始
		 */
		public void start() {
			if (mSensorManager != null) {
				mSensorManager.registerListener(this, mSensor,
						SensorManager.SENSOR_DELAY_NORMAL);
			}
		}

		/**
		 * 停止监听
		 */
		public void stop() {
			if (mSensorManager != null) {
				mSensorManager.unregisterListener(this);
			}
		}

		/**
		 * 设置摇晃监听器
		 * 
		 * @param listener
		 */
		public void setOnShakeListener(OnShakeListener listener) {
			onShakeListener = listener;
		}

		public void onSensorChanged(SensorEvent event) {
			long updateTime = System.currentTimeMillis();
			long timeInterval = updateTime - mLastUpdateTime;

			// Samples arriving less than 50 ms after the last accepted one are dropped, so speed
			// is always measured over at least 50 ms.
			if (timeInterval < UPTATE_INTERVAL_TIME) {
				return;
			}

			mLastUpdateTime = updateTime;

			// 传感器信息改变时执行该方法
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];

			// The last values start at 0, and the first sample's interval is measured from time 0,
			// so that first speed is tiny and never fires.
			float deltaX = x - mLastX;
			float deltaY = y - mLastY;
			float deltaZ = z - mLastZ;

			mLastX = x;
			mLastY = y;
			mLastZ = z;

			// Scales the change in acceleration by the elapsed time, e.g. a change of length 8
			// over 50 ms gives 8 / 50 * 10000 = 1600, which reaches the 1500 threshold.
			double speed = Math.sqrt(deltaX * deltaX + deltaY * deltaY
					+ deltaZ * deltaZ)
					/ timeInterval * 10000;
			// 达到速度阀值，发出提示
			if (speed >= SPEED_SHRESHOLD) {
				onShakeListener.onShake();
			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}

	}

	/**
	 * Callback that ShakeListener invokes each time a sample's speed reaches its threshold.
	 */
	public interface OnShakeListener {
		public void onShake();
	}

	// 发送摇一摇任务
	class AsyncTaskShake extends AsyncTask<RequestPacket, Void, ShakeResponse> {
		/**
		 * Filled by whichever handler callback runs; it stays null when neither sets it, and
		 * onPostExecute then shows nothing.
		 */
		ShakeResponse mShakeResponse = null;

		@Override
		protected ShakeResponse doInBackground(RequestPacket... params) {
			RequestPacket request = params[0];
			TransServer server = new TransServer(
					Utility.getHttpServerHost(ShakeActivity.this));
			server.request(true, request, new ResponseHandler() {
				@Override
				public void onError(Object sender, RequestPacket request,
						Exception exception) {
					// On error the body is read from request.responseHtml, so an error reply can
					// still produce a ShakeResponse.
					Gson gson = new Gson();
					mShakeResponse = gson.fromJson(request.responseHtml,
							ShakeResponse.class);
				}

				@Override
				public void onReceive(Object sender, RequestPacket request,
						String responseHtml, String sessionId) {
					Gson gson = new Gson();
					mShakeResponse = gson.fromJson(responseHtml,
							ShakeResponse.class);
				}
			});
			return mShakeResponse;
		}

		@Override
		protected void onPostExecute(final ShakeResponse response) {

			if (response != null) {
				// Errno values 0, 1, -1 and -3 each show a toast: 0 shows a fixed message, the
				// others the server's errmsg; any other errno shows nothing.
				if ("0".equals(response.errno)) {
					Toast.makeText(ShakeActivity.this, "\u93b6\u85c9\ue69b\u6d93\ufffd...",
							Toast.LENGTH_SHORT).show();
				} else if ("1".equals(response.errno)) {
					Toast.makeText(ShakeActivity.this, response.errmsg,
							Toast.LENGTH_SHORT).show();
				} else if ("-1".equals(response.errno)) {
					Toast.makeText(ShakeActivity.this, response.errmsg,
							Toast.LENGTH_SHORT).show();
				} else if ("-3".equals(response.errno)) {
					Toast.makeText(ShakeActivity.this, response.errmsg,
							Toast.LENGTH_SHORT).show();
				}
			}

			// Runs whether or not a reply was parsed, closing the dialog and releasing the task
			// from AsyncTaskPool.
			Utility.cancelWaitDialog();
			AsyncTaskPool.finishTask(this);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

}
