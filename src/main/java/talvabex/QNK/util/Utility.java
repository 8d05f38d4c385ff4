/*
 * Static helpers shared across the app: typed getters and setters over the default
 * SharedPreferences, a cached login Ticket, toast and dialog helpers, debug logging, an APK
 * self-update download, device identification strings and input format checks. Each preference
 * getter reads one key and falls back to a fixed default when the key is absent, and each setter
 * commits that one key at once. Static state links the methods: the ticket cache, one reused
 * Toast, one tracked progress dialog and the updateing flag. installUpdate sets the flag and shows
 * a wait dialog tied to its download task, and that task later clears the flag and dismisses the
 * dialog through cancelWaitDialog.
 */
package talvabex.QNK.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import cn.dravovia.qnk.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import talvabex.QNK.activity.CustomProgressDialog;
import talvabex.QNK.activity.Login;
import talvabex.QNK.entity.ResponseError;
import talvabex.QNK.entity.Ticket;
import talvabex.QNK.trans.RequestPacket;
import talvabex.QNK.trans.ResponsePacket;

public class Utility {
	/**
	 * Evaluated once, when the class loads, from the external storage root; PIC_CACHE_DIR builds
	 * on it, and printStackTrace writes its debug log file under it.
	 */
	public final static String APP_DIR = Environment.getExternalStorageDirectory() + "/qnk/";
	public final static String PIC_CACHE_DIR = APP_DIR + "/pic/";
	/**
	 * When true, printStackTrace also writes each trace to APP_DIR + "debug.log" as well as
	 * printing it.
	 */
	public static boolean debug = true;

	public final static int Notification_RunatBackgroud = 1;

	/**
	 * Not final, so any caller can reassign this notification id at runtime.
	 */
	public static int DOWNLOAD_NOTIFYID = 888889;
	public static final int RESULT_EXIT = -99;
	/**
	 * In-memory login ticket; getTicket fills it from preferences on first use and saveTicket
	 * replaces it, so null only means it has not been loaded yet.
	 */
	public static Ticket ticket = null;

	/**
	 * The single wait dialog shared by every showWaitDialog overload and by cancelWaitDialog; only
	 * the most recently stored dialog can be dismissed.
	 */
	private static CustomProgressDialog progressDialog = null;
	/**
	 * True from the moment installUpdate starts its download task until onPostExecute or
	 * onCancelled clears it; while it is true, new update requests are rejected with a toast.
	 */
	private static boolean updateing = false;

	/**
	 * Returns false when the key has never been written.
	 */
	public static boolean getEnableOffLine(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("EnableOffLine", false);
	}

	public static void setEnableOffLine(Context context, boolean value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = prefs.edit();
		editor.putBoolean("EnableOffLine", value);
		// commit writes synchronously and its boolean result is not used; every setter below
		// follows the same pattern.
		editor.commit();

	}

	/**
	 * True only when the storage state equals MEDIA_MOUNTED and is not MEDIA_MOUNTED_READ_ONLY.
	 */
	public static boolean getSDCanWrite() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState());

	}

	public static boolean getLoopPlayMode(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("LoopPlayMode", false);

	}

	/**
	 * Returns the stored int, or 1000 when the key is absent; no setter for this key appears in
	 * this class.
	 */
	public static int getIgnoreUpdate(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getInt("IgnoreUpdate", 1000);
	}

	public static boolean getAutoPlay(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("AutoPlay", false);

	}

	public static void setAutoPlay(Context context, boolean value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = prefs.edit();
		editor.putBoolean("AutoPlay", value);
		editor.commit();
	}

	public static boolean getRandPlayMode(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("RandPlayMode", false);
	}

	public static void setRandPlayMode(Context context, boolean value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = prefs.edit();
		editor.putBoolean("RandPlayMode", value);
		editor.commit();

	}

	/**
	 * Defaults to 15 when unset.
	 */
	public static int getSleepMinute(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getInt("SleepMinute", 15);
	}

	public static void setSleepMinute(Context context, int value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = prefs.edit();
		editor.putInt("SleepMinute", value);
		editor.commit();
	}

	/**
	 * Returns an empty string, never null, when nothing is stored.
	 */
	public static String getCurrMobile(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString("CurrMobile", "");
	}

	public static void setCurrMobile(Context context, String value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = prefs.edit();
		editor.putString("CurrMobile", value);
		editor.commit();
	}

	/**
	 * Each Tip*Status getter and setter pair works on its own key and defaults to false.
	 */
	public static boolean getTipOranInfoStatus(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("TipOranInfoStatus", false);
	}

	public static void setTipOranInfoStatus(Context context, boolean value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = prefs.edit();
		editor.putBoolean("TipOranInfoStatus", value);
		editor.commit();
	}

	public static boolean getTipPunishesStatus(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("TipPunishesStatus", false);
	}

	public static void setTipPunishesStatus(Context context, boolean value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = prefs.edit();
		editor.putBoolean("TipPunishesStatus", value);
		editor.commit();
	}

	public static boolean getTipCommendsStatus(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("TipCommendsStatus", false);
	}

	public static void setTipCommendsStatus(Context context, boolean value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = prefs.edit();
		editor.putBoolean("TipCommendsStatus", value);
		editor.commit();
	}

	public static boolean getTipCertificatesStatus(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("TipCertificatesStatus", false);
	}

	public static void setTipCertificatesStatus(Context context, boolean value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = prefs.edit();
		editor.putBoolean("TipCertificatesStatus", value);
		editor.commit();
	}

	/**
	 * The ticket loads from preferences only on the first call; later calls return the cached
	 * object even if the preferences change, until saveTicket replaces it. With nothing stored,
	 * the result is a ticket with UserId 0, empty strings and chkAutoLogin false, never null.
	 */
	public static Ticket getTicket(Context context) {
		if (ticket == null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			ticket = new Ticket();
			ticket.UserId = prefs.getInt("Ticket_UserId", 0);
			ticket.UserName = prefs.getString("Ticket_UserName", "");
			ticket.Nickname = prefs.getString("Ticket_Nickname", "");
			ticket.Name = prefs.getString("Ticket_Name", "");
			ticket.Email = prefs.getString("Ticket_Email", "");
			ticket.Grade = prefs.getString("Ticket_Grade", "");
			ticket.Gender = prefs.getString("Ticket_Gender", "");
			ticket.HeadUrl = prefs.getString("Ticket_HeadUrl", "");
			ticket.Telephone = prefs.getString("Ticket_Telephone", "");
			ticket.SessionId = prefs.getString("Ticket_SessionId", "");
			ticket.leagueMemberId = prefs.getString("Ticket_leagueMemberId", "");
			ticket.PassWord = prefs.getString("Ticket_PassWord", "");
			ticket.chkAutoLogin = prefs.getBoolean("Ticket_chkAutoLogin", false);

		}
		return ticket;
	}

	/**
	 * The parameter shadows the static field, so the cache is assigned through the class name.
	 * With persistence false, only this process sees the new ticket; a fresh process reading
	 * getTicket gets the last persisted values.
	 */
	public static void saveTicket(Context context, Ticket ticket, boolean persistence) {
		Utility.ticket = ticket;
		if (persistence) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			Editor editor = prefs.edit();
			editor.putInt("Ticket_UserId", ticket.UserId);
			editor.putString("Ticket_UserName", ticket.UserName);
			editor.putString("Ticket_Nickname", ticket.Nickname);
			editor.putString("Ticket_Name", ticket.Name);
			editor.putString("Ticket_Email", ticket.Email);
			editor.putString("Ticket_Grade", ticket.Grade);
			editor.putString("Ticket_Gender", ticket.Gender);
			editor.putString("Ticket_HeadUrl", ticket.HeadUrl);
			editor.putString("Ticket_Telephone", ticket.Telephone);
			editor.putString("Ticket_SessionId", ticket.SessionId);
			editor.putString("Ticket_leagueMemberId", ticket.leagueMemberId);
			editor.putString("Ticket_PassWord", ticket.PassWord);
			editor.putBoolean("Ticket_chkAutoLogin", ticket.chkAutoLogin);
			editor.commit();
		}
	}

	/**
	 * Unlike the other flags, this one defaults to true.
	 */
	public static boolean getWakeLock(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("WakeLock", true);

	}

	public static String getHttpServerHost(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString("HttpServerHost", "app.server.example:1080");

	}

	public static String getHttpServerHostFilePath(Context context) {
		return "http://" + getHttpServerHost(context) + "/upload";

	}

	public static void cancelNotification(Context context, int msgId) {
		NotificationManager ntfManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		ntfManager.cancel(msgId);
	}

	/**
	 * Cancels every notification this app has posted, then asks ActivityManager to restart the
	 * app's own package.
	 */
	public static void cancelAllNotificationMessage(Context context) {
		NotificationManager ntfManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		ntfManager.cancelAll();

		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		am.restartPackage(context.getPackageName());

	}

	/**
	 * One Toast is reused so that a new message replaces the one on screen instead of queueing
	 * behind it; it is bound to the context of the first call.
	 */
	private static Toast toast;

	/**
	 * The first call creates the toast; later calls only change its text and duration. A
	 * RuntimeException, such as the one Toast.makeText throws on a thread without a Looper, is
	 * logged instead of being propagated.
	 */
	public static void showToast(Context context, CharSequence text, int duration) {
		try {
			if (toast == null) {
				toast = Toast.makeText(context, text, duration);
			} else {
				toast.setText(text);
				toast.setDuration(duration);
			}
			toast.show();
		} catch (RuntimeException e) {
			Utility.printStackTrace(e);
		}
	}

	/**
	 * Resolves the string resource, then delegates to the CharSequence overload.
	 */
	public static void showToast(Context context, int resId, int duration) {
		showToast(context, context.getString(resId), duration);
	}

	public static void showWaitDialog(Context context, CharSequence text, boolean cancelable) {
		// The tracked dialog is reused only when its owner activity is this same context object;
		// otherwise a new dialog is built for this context.
		if (progressDialog == null || progressDialog.getOwnerActivity() != context) {
			progressDialog = CustomProgressDialog.createDialog(context);
		}
		// A null text would throw NullPointerException here.
		progressDialog.setMessage(text.toString());
		progressDialog.setCancelable(cancelable);
		progressDialog.show();
	}

	public static void showWaitDialog(Context context, int resId, boolean cancelable) {
		showWaitDialog(context, context.getString(resId), cancelable);
	}

	/**
	 * Always builds a new dialog and stores it as the tracked one, so a later cancelWaitDialog
	 * dismisses this dialog.
	 */
	public static void showWaitDialog(Context context, int resId, final AsyncTask asyncTask) {
		progressDialog = CustomProgressDialog.createDialog(context);
		progressDialog.setMessage(context.getString(resId));
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				// Only a RUNNING task is cancelled; a PENDING or FINISHED one is left alone.
				// cancel(true) lets the background thread be interrupted, and AsyncTask then runs
				// onCancelled instead of onPostExecute.
				if (asyncTask != null && asyncTask.getStatus().equals(Status.RUNNING)) {
					asyncTask.cancel(true);
					println("asyncTask cancel");
				}
			}
		});
		progressDialog.show();
	}

	/**
	 * Dismissing a dialog whose window is no longer attached can throw IllegalArgumentException,
	 * which is caught and logged. The field is not cleared, so showWaitDialog can reuse the dialog
	 * for the same owner.
	 */
	public static void cancelWaitDialog() {
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
			} catch (IllegalArgumentException e) {
				printStackTrace(e);
			}
		}
	}

	/**
	 * Shows a plain notice whose only button closes it.
	 */
	public static void showMessageDialog(Context context, String message) {
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(context);
		dlgBuilder.setCancelable(true);
		dlgBuilder.setTitle(R.string.alert_title);
		dlgBuilder.setMessage(message);
		dlgBuilder.setPositiveButton(context.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		dlgBuilder.create().show();
	}

	/**
	 * OK runs the caller's listener. Cancel gets an empty listener, so it only closes the dialog,
	 * since AlertDialog buttons dismiss on their own.
	 */
	public static void showMessageDialog(Context context, String message, OnClickListener onOkClicked) {
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(context);
		dlgBuilder.setCancelable(true);
		dlgBuilder.setTitle(R.string.alert_title);
		dlgBuilder.setMessage(message);
		dlgBuilder.setPositiveButton(context.getString(R.string.btn_ok), onOkClicked);
		dlgBuilder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {

			}
		});
		dlgBuilder.create().show();
	}

	/**
	 * Both buttons run caller-supplied listeners; a null listener still closes the dialog.
	 */
	public static void showConfirmDialog(Context context, String message, OnClickListener onOkClicked, OnClickListener onCancelClicked) {
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(context);
		dlgBuilder.setCancelable(true);
		dlgBuilder.setTitle(R.string.alert_title);
		dlgBuilder.setMessage(message);
		dlgBuilder.setPositiveButton(context.getString(R.string.btn_ok), onOkClicked);
		dlgBuilder.setNegativeButton(context.getString(R.string.btn_cancel), onCancelClicked);
		dlgBuilder.create().show();
	}

	/**
	 * Same as showConfirmDialog, but the buttons are labelled yes and no.
	 */
	public static void showQuestionDialog(Context context, String message, OnClickListener onOkClicked, OnClickListener onCancelClicked) {
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(context);
		dlgBuilder.setCancelable(true);
		dlgBuilder.setTitle(R.string.alert_title);
		dlgBuilder.setMessage(message);
		dlgBuilder.setPositiveButton(context.getString(R.string.btn_yes), onOkClicked);
		dlgBuilder.setNegativeButton(context.getString(R.string.btn_no), onCancelClicked);
		dlgBuilder.create().show();
	}

	/**
	 * The positive button, labelled gohome, runs onLittleClicked, and the neutral button, labelled
	 * ok, runs onOkClicked, so each listener is mapped to a button by label rather than by
	 * position.
	 */
	public static void showMessageDialogExit(Context context, String message, OnClickListener onOkClicked, OnClickListener onLittleClicked) {
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(context);
		dlgBuilder.setCancelable(true);
		dlgBuilder.setTitle(R.string.alert_title);
		dlgBuilder.setMessage(message);
		dlgBuilder.setPositiveButton(context.getString(R.string.btn_gohome), onLittleClicked);
		dlgBuilder.setNeutralButton(context.getString(R.string.btn_ok), onOkClicked);
		dlgBuilder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {

			}
		});
		dlgBuilder.create().show();
	}

	public static void exitClient(Context context) {

	}

	/**
	 * Writes to standard output and to logcat at debug level under the tag "log".
	 */
	public static void println(String msg) {

		System.out.println(msg);
		android.util.Log.d("log", msg);
	}

	/**
	 * The trace always goes to standard error. With debug on, new PrintStream(path) truncates the
	 * file, so debug.log only ever holds the latest trace. If APP_DIR does not exist, the
	 * FileNotFoundException is printed and nothing is written.
	 */
	public static void printStackTrace(Throwable e) {
		e.printStackTrace();
		if (debug) {
			PrintStream stream = null;
			try {
				stream = new PrintStream(APP_DIR + "debug.log");
				e.printStackTrace(stream);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} finally {
				if (stream != null) {
					stream.close();
				}
			}
		}
	}

	/**
	 * Stores a raw JSON string as-is; getMenuList returns an empty string when nothing is stored.
	 */
	public static void setMenuList(Context context, String json) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = prefs.edit();
		editor.putString("MenuList", json);
		editor.commit();
	}

	public static String getMenuList(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String json = prefs.getString("MenuList", "");
		return json;
	}

	public static void setADList(Context context, String json) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = prefs.edit();
		editor.putString("ADList", json);
		editor.commit();
	}

	public static String getADList(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String json = prefs.getString("ADList", "");
		return json;
	}

	/**
	 * Read back by getSmsTextt, which uses the same key.
	 */
	public static void setSmsText(Context context, String text) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = prefs.edit();
		editor.putString("SmsText", text);
		editor.commit();
	}

	public static String getSmsTextt(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String json = prefs.getString("SmsText", "");
		return json;
	}

	/**
	 * Stored under the key "AboutUS"; getAboutAus reads the same key.
	 */
	public static void setAboutAus(Context context, String text) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = prefs.edit();
		editor.putString("AboutUS", text);
		editor.commit();
	}

	public static String getAboutAus(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String json = prefs.getString("AboutUS", "");
		return json;
	}

	/**
	 * True only when an active network exists and reports both connected and available; roaming
	 * does not change the result.
	 */
	public static boolean onNetwork(Context context) {
		boolean netSataus = false;
		ConnectivityManager cwjManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cwjManager.getActiveNetworkInfo();

		if (networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable()) {
			netSataus = true;
			if (networkInfo.isRoaming()) {

			}
		} else {
		}
		return netSataus;
	}

	/**
	 * Must be called on the UI thread because it creates dialogs and calls AsyncTask.execute. The
	 * whole APK is downloaded into memory, written to a fixed file and handed to an ACTION_VIEW
	 * intent. A second call while updateing is true only shows a toast.
	 */
	public static void installUpdate(final Activity context, final String url, final boolean necessary) {
		if (updateing) {
			showToast(context, R.string.Setting_version_updateing, Toast.LENGTH_LONG);
			return;
		}
		println(url);
		class AsyncTaskDownload extends AsyncTask<RequestPacket, Void, ResponsePacket> {
			@Override
			protected ResponsePacket doInBackground(RequestPacket... args) {
				ResponsePacket response = new ResponsePacket();
				// A null result from WebUtils.Download counts as a network error; the error Code
				// holds the string resource id and Message holds its text.
				byte[] data = WebUtils.Download(url);
				if (data == null) {
					response.Error = new ResponseError();
					response.Error.Code = R.string.error_NetWorkErr;
					response.Error.Message = context.getString(R.string.error_NetWorkErr);
				} else {
					try {
						// The path is fixed, so each update overwrites the previous download.
						String apkFilePath = Environment.getExternalStorageDirectory() + "/BabyStory2.apk";
						File file = new File(apkFilePath);
						// Whichever branch runs, the FileOutputStream below creates or truncates
						// the file.
						if (file.exists()) {
							file.delete();
						} else {
							file.createNewFile();
						}
						FileOutputStream fos = new FileOutputStream(file);
						fos.write(data);
						fos.close();

						// The path is passed to onPostExecute through Result; Error stays null on
						// this branch.
						response.Result = apkFilePath;
					} catch (IOException e) {
						Utility.printStackTrace(e);
						response.Error = new ResponseError();
						response.Error.Code = R.string.Setting_version_update_fail;
						response.Error.Message = context.getString(R.string.Setting_version_update_fail);
					}
				}

				return response;
			}

			@Override
			protected void onPostExecute(ResponsePacket response) {
				// The flag is cleared first, so a new update can start even if the install step
				// below fails.
				updateing = false;
				if (response.Error != null) {
					showToast(context, response.Error.Message, Toast.LENGTH_LONG);
				} else {
					if (response.Result == null) {
						showToast(context, R.string.Setting_version_update_fail, Toast.LENGTH_LONG);
						// When the update was marked necessary, a missing result leads to
						// exitClient.
						if (necessary) {
							exitClient(context);
						}
					} else {
						File file = new File((String) response.Result);
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// The intent carries a file URI and a MIME type looked up from the file's
						// extension, so the handler registered for that type opens the APK.
						// FLAG_ACTIVITY_NEW_TASK lets the activity start as a new task.
						intent.setDataAndType(Uri.fromFile(file), MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getPath())));
						context.startActivity(intent);
					}
				}
				// The wait dialog is dismissed on every path through onPostExecute.
				cancelWaitDialog();
			}

			@Override
			protected void onCancelled() {
				super.onCancelled();
				updateing = false;
				println("AsyncTaskRequest Canceled");
			}
		}

		AsyncTaskDownload downloadTread = new AsyncTaskDownload();
		// The dialog is bound to the task before execution so that cancelling it cancels the
		// download. doInBackground never reads the request, because it uses the captured url.
		showWaitDialog(context, R.string.Setting_version_updateing_wait, downloadTread);
		RequestPacket request = new RequestPacket();
		request.action = "Upload";
		// Mark the download as running so a second call is rejected
		updateing = true;
		downloadTread.execute(request);
	}

	/**
	 * Returns null for a null context or key, an unknown package, absent metadata or a missing
	 * key. Bundle.getString also returns null when the stored value is not a String.
	 */
	public static String getMetaValue(Context context, String metaKey) {
		Bundle metaData = null;
		String apiKey = null;
		if (context == null || metaKey == null) {
			return null;
		}
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (null != ai) {
				metaData = ai.metaData;
			}
			if (null != metaData) {
				apiKey = metaData.getString(metaKey);
			}
		} catch (NameNotFoundException e) {

		}
		return apiKey;
	}

	public static String getSettingValue(Context context) {
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// String.valueOf turns a missing value into the text "null" rather than a null
			// reference.
			return String.valueOf(appInfo.metaData.get("Setting_Value"));
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String getChannelName(Context context) {
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// As in getSettingValue, a missing channel entry comes back as the text "null".
			return String.valueOf(appInfo.metaData.get("UMENG_CHANNEL"));
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Concatenates the IMEI, a 15-character build fingerprint, the Android ID and the WLAN MAC,
	 * then MD5-hashes the result into 32 uppercase hex characters. Any null part enters the
	 * concatenation as the text "null".
	 */
	public static String getCombinedDeviceId(Context context) {
		TelephonyManager TelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String szImei = TelephonyMgr.getDeviceId();
		// "35" followed by 13 digits, each the last digit of a Build field's length; for example,
		// a BOARD of length 12 contributes "2".
		String m_szDevIDShort = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) + (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10) + (Build.ID.length() % 10)
				+ (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10) + (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10) + (Build.USER.length() % 10);
		String m_szAndroidID = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		String m_szWLANMAC = wm.getConnectionInfo().getMacAddress();
		String m_szLongID = szImei + m_szDevIDShort + m_szAndroidID + m_szWLANMAC;
		MessageDigest m = null;
		try {
			m = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// Hashes the string's bytes in the platform default charset.
		m.update(m_szLongID.getBytes(), 0, m_szLongID.length());
		byte p_md5Data[] = m.digest();
		String m_szUniqueID = new String();
		for (int i = 0; i < p_md5Data.length; i++) {
			// Masking gives a value from 0 to 255, and values up to 0xF get a leading zero so each
			// byte becomes exactly two hex digits, e.g. 0x0A becomes "0a", then "0A" after
			// toUpperCase.
			int b = (0xFF & p_md5Data[i]);
			if (b <= 0xF) {
				m_szUniqueID += "0";
			}
			m_szUniqueID += Integer.toHexString(b);
		}
		m_szUniqueID = m_szUniqueID.toUpperCase();
		return m_szUniqueID;
	}

	/**
	 * Builds a JSON-shaped object by plain string concatenation: null results appear as the text
	 * null, int results as decimal text, and the values are not escaped.
	 */
	public static String getTermnalInfo(Context context) {
		String ret = "{";
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		ret += "\"CellLocation\":" + "\"" + tm.getCellLocation() + "\"";
		ret += ",\"SoftwareVersion\":" + "\"" + tm.getDeviceSoftwareVersion() + "\"";
		ret += ",\"Line1Number\":" + "\"" + tm.getLine1Number() + "\"";
		ret += ",\"NetworkCountryIso\":" + "\"" + tm.getNetworkCountryIso() + "\"";
		ret += ",\"NetworkOperator\":" + "\"" + tm.getNetworkOperator() + "\"";
		ret += ",\"NetworkOperatorName\":" + "\"" + tm.getNetworkOperatorName() + "\"";
		ret += ",\"NetworkType\":" + "\"" + tm.getNetworkType() + "\"";
		ret += ",\"PhoneType\":" + "\"" + tm.getPhoneType() + "\"";
		ret += ",\"SimCountryIso\":" + "\"" + tm.getSimCountryIso() + "\"";
		ret += ",\"SimOperator\":" + "\"" + tm.getSimOperator() + "\"";
		ret += ",\"SimOperatorName\":" + "\"" + tm.getSimOperatorName() + "\"";
		ret += ",\"SimSerialNumber\":" + "\"" + tm.getSimSerialNumber() + "\"";
		ret += ",\"SimState\":" + "\"" + tm.getSimState() + "\"";
		ret += ",\"SubscriberId\":" + "\"" + tm.getSubscriberId() + "\"";
		ret += "}";
		return ret;
	}

	/**
	 * Builds a brace-wrapped list of quoted values with no keys, so readers depend on position:
	 * model, SDK, release, brand, width, height, device id, line number, operator, SIM serial, SIM
	 * state, subscriber id.
	 */
	public static String getHandSetInfo(Context context, int width, int height) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String info = "{";
		info += "\"" + Build.MODEL + "\",";
		info += "\"" + Build.VERSION.SDK + "\",";
		info += "\"" + Build.VERSION.RELEASE + "\",";
		info += "\"" + Build.BRAND + "\",";
		info += "\"" + width + "\",";
		info += "\"" + height + "\",";
		info += "\"" + tm.getDeviceId() + "\",";
		info += "\"" + tm.getLine1Number() + "\",";
		info += "\"" + tm.getNetworkOperator() + "\",";
		info += "\"" + tm.getSimSerialNumber() + "\",";
		info += "\"" + tm.getSimState() + "\",";
		info += "\"" + tm.getSubscriberId() + "\"";
		info += "}";
		return info;
	}

	public static void setShowNewsIco(Context context, String id) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = prefs.edit();
		editor.putString("ShowNewsIco", id);
		editor.commit();
	}

	public static String getShowNewsIco(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String json = prefs.getString("ShowNewsIco", "");
		return json;
	}

	public static void setUpdated(Context context, String Updated) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = prefs.edit();
		editor.putString("Updated", Updated);
		editor.commit();
	}

	public static String getUpdated(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The flag is kept as a string, defaulting to "false".
		String json = prefs.getString("Updated", "false");
		return json;
	}

	/**
	 * Letters and digits pass through unchanged. Other chars below 256 become % plus two lowercase
	 * hex digits, e.g. a space becomes "%20" and a newline becomes "%0a". Higher chars become %u
	 * plus unpadded hex, e.g. 0x4e2d becomes "%u4e2d". Non-ASCII letters such as é also pass
	 * through, because isLowerCase and isUpperCase accept them.
	 */
	public static String escape(String src) {
		int i;
		char j;
		StringBuffer tmp = new StringBuffer();
		// Six chars per input is the longest output one char can produce, as in "%uXXXX".
		tmp.ensureCapacity(src.length() * 6);
		for (i = 0; i < src.length(); i++) {
			j = src.charAt(i);
			if (Character.isDigit(j) || Character.isLowerCase(j) || Character.isUpperCase(j))
				tmp.append(j);
			else if (j < 256) {
				tmp.append("%");
				if (j < 16)
					tmp.append("0");
				tmp.append(Integer.toString(j, 16));
			} else {
				tmp.append("%u");
				tmp.append(Integer.toString(j, 16));
			}
		}
		return tmp.toString();
	}

	public static void setUserParam(Context context, String json) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = prefs.edit();
		editor.putString("UserParam", json);
		editor.commit();
	}

	public static String getUserParam(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String json = prefs.getString("UserParam", "");
		return json;
	}

	public static void gotoError(Context context, String error) {
		// Only the code "2001" is acted on; any other value does nothing.
		if (error.equals("2001")) {
			context.startActivity(new Intent(context, Login.class));
		}
	}

	public static Bitmap stringtoBitmap(String string) {
		// 将字符串转换成Bitmap类型
		Bitmap bitmap = null;
		try {
			byte[] bitmapArray;
			// Invalid Base64 throws IllegalArgumentException, which is caught, and bytes that are
			// not a decodable image make decodeByteArray return null; either way the method
			// returns null.
			bitmapArray = android.util.Base64.decode(string, android.util.Base64.DEFAULT);
			bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * 判断手机号码是否合理
	 * 
	 * @param mobiles
	 */
	public static boolean isMobile(String mobiles) {
		// 验证手机号
		String telRegex = "[1][34578]\\d{9}";
		// matches() must cover the whole string: 11 digits, starting with 1, then 3, 4, 5, 7 or 8.
		// For example, "13800000000" passes and "12800000000" fails.
		if (TextUtils.isEmpty(mobiles))
			return false;
		else
			return mobiles.matches(telRegex);
	}

	public static boolean isEmail(String email) {
		// 验证邮箱格式
		String emailRegex = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
		if (TextUtils.isEmpty(email))
			return false;
		else
			return email.matches(emailRegex);
	}
	
	/**
	 * An instance method. Because of the *, the empty string also counts as numeric, and a null
	 * argument would throw NullPointerException.
	 */
	public boolean isNumeric(String str) {
		Pattern pattern = Pattern.compile("[0-9]*");
		Matcher isNum = pattern.matcher(str);
		return isNum.matches();
	}

	// 判断身份证
	public static boolean isIdentityNum(String IdentityNum) {
		// Accepts 15 digits, 18 digits, or 17 digits followed by X or x; only the shape is
		// checked, not any check digit.
		String IdentityNumRegex = "^(\\d{15}$|^\\d{18}$|^\\d{17}(\\d|X|x))$";
		if (TextUtils.isEmpty(IdentityNum))
			return false;
		else
			return IdentityNum.matches(IdentityNumRegex);

	}

}
