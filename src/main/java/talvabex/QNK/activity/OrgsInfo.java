/*
 * Shows and edits a league member's real-name record: the org id and name come from the launching
 * intent, the form is wired up, and the stored record is loaded from the server into the fields.
 * Three photo slots each offer camera or gallery through a popup. The chosen image goes through a
 * crop activity, is shown, and is uploaded as Base64, and the server path that comes back is kept
 * in that image view's tag. Submitting checks every field and tag, then sends the form as JSON to
 * the update action or the auth action, chosen by the loaded audit status. Network calls run in
 * AsyncTask inner classes registered with AsyncTaskPool, and each kind is guarded so only one runs
 * at a time.
 */
package talvabex.QNK.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import talvabex.QNK.entity.Menu;
import talvabex.QNK.entity.ResponseError;
import talvabex.QNK.trans.RequestPacket;
import talvabex.QNK.trans.ResponseHandler;
import talvabex.QNK.trans.ResponsePacket;
import talvabex.QNK.trans.ServerException;
import talvabex.QNK.trans.TransServer;
import talvabex.QNK.util.DateUtilly;
import talvabex.QNK.util.FileUtils;
import talvabex.QNK.util.MaskImage;
import talvabex.QNK.util.PopupButton;
import talvabex.QNK.util.Utility;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Activity request codes follow one scheme. The tens digit picks the slot (1 personal photo, 2 ID
 * front, 3 ID back), the units digit picks the source (1 gallery, 2 camera), and the crop step
 * adds 100. So 22 (ID front from camera) comes back from cropping as 122, which setPicToView maps
 * to idPic1 and upload type "2".
 */
public class OrgsInfo extends BaseActivity implements View.OnClickListener {
	private Button btnBack;

	private MaskImage userPic;
	private MaskImage idPic1;
	private MaskImage idPic2;

	private LinearLayout linearName;
	private TextView tvOrgsName;
	private EditText txtName;
	private LinearLayout linearId;
	private EditText txtId;
	private LinearLayout linearCode;
	private EditText txtCode;
	private LinearLayout linearNation;
	private EditText txtNation;
	private LinearLayout linearPlace;
	private EditText txtPlace;
	private LinearLayout linearBirth;
	private TextView txtBirth;
	private LinearLayout linearJoinDate;
	private TextView txtJoinDate;
	private LinearLayout linearJoinAddress;
	private EditText txtJoinAddress;

	private ImageView ivCloseMsg;
	private LinearLayout linearMsg;
	private TextView tvMsg;
	private TextView tvExitEdit;

	private Button btnSubmit;

	private PopupButton layoutSelectPic1;
	private PopupButton layoutSelectPic2;
	private PopupButton layoutSelectPic3;

	private TextView txtGender;
	private PopupButton linearGender;

	/**
	 * The file the crop activity writes into. startPhotoZoom sets it before launching the crop,
	 * and setPicToView reads it back. It is never cleared, so after the first crop it always
	 * points at the most recent crop target.
	 */
	Uri imageUri;

	private LayoutInflater inflater;

	/**
	 * Replaced with the current time each time onCreateDialog builds a date picker, and used only
	 * to seed that picker's initial date.
	 */
	private Calendar c = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.orgs_info);
		// The order matters: BindView reads Id and Text, which getParameters fills.
		// LeagueMemberGet's result handler writes into views that BindView has looked up.
		this.getParameters();
		this.BindView();
		this.LeagueMemberGet();
	}

	@Override
	void BindView() {
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);

		userPic = (MaskImage) findViewById(R.id.userPic);
		idPic1 = (MaskImage) findViewById(R.id.idPic1);
		idPic2 = (MaskImage) findViewById(R.id.idPic2);

		linearName = (LinearLayout) findViewById(R.id.linearName);
		linearName.setOnClickListener(this);
		tvOrgsName = (TextView) findViewById(R.id.tvOrgsName);
		txtName = (EditText) findViewById(R.id.txtName);
		linearId = (LinearLayout) findViewById(R.id.linearId);
		linearId.setOnClickListener(this);
		txtId = (EditText) findViewById(R.id.txtId);
		linearCode = (LinearLayout) findViewById(R.id.linearCode);
		linearCode.setOnClickListener(this);
		txtCode = (EditText) findViewById(R.id.txtCode);
		linearNation = (LinearLayout) findViewById(R.id.linearNation);
		linearNation.setOnClickListener(this);
		txtNation = (EditText) findViewById(R.id.txtNation);
		linearPlace = (LinearLayout) findViewById(R.id.linearPlace);
		linearPlace.setOnClickListener(this);
		txtPlace = (EditText) findViewById(R.id.txtPlace);
		linearBirth = (LinearLayout) findViewById(R.id.linearBirth);
		linearBirth.setOnClickListener(this);
		txtBirth = (TextView) findViewById(R.id.txtBirth);
		txtBirth.setOnClickListener(this);
		linearJoinDate = (LinearLayout) findViewById(R.id.linearJoinDate);
		linearJoinDate.setOnClickListener(this);
		txtJoinDate = (TextView) findViewById(R.id.txtJoinDate);
		txtJoinDate.setOnClickListener(this);
		linearJoinAddress = (LinearLayout) findViewById(R.id.linearJoinAddress);
		linearJoinAddress.setOnClickListener(this);
		txtJoinAddress = (EditText) findViewById(R.id.txtJoinAddress);
		btnSubmit = (Button) findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(this);

		ivCloseMsg = (ImageView) findViewById(R.id.ivCloseMsg);
		ivCloseMsg.setOnClickListener(this);
		linearMsg = (LinearLayout) findViewById(R.id.linearMsg);
		linearMsg.setOnClickListener(this);

		tvExitEdit = (TextView) findViewById(R.id.tvExitEdit);
		tvExitEdit.setOnClickListener(this);

		// A non-empty org id from the intent shows the message banner with the passed org name,
		// before any server data arrives.
		if (Id != null && Id.length() > 0) {
			linearMsg.setVisibility(View.VISIBLE);
			tvOrgsName.setText(Text);
		}

		txtGender = (TextView) findViewById(R.id.txtGender);
		inflater = LayoutInflater.from(this);
		tvMsg = (TextView) findViewById(R.id.tvMsg);

		// 上传个人照片
		View view = inflater.inflate(R.layout.popup, null);
		ListView lv = (ListView) view.findViewById(R.id.lv);

		// One list backs all three photo popups. The ids "1" and "2" are parsed as ints to choose
		// camera or gallery, and "cancel" only closes the popup.
		final List<Menu> menuList = new ArrayList<Menu>();
		menuList.add(new Menu("1", "拍照"));
		menuList.add(new Menu("2", "从手机相册选择"));
		menuList.add(new Menu("cancel", "取消"));

		final PopupAdapter adapter = new PopupAdapter(this, R.layout.popup_item, menuList);

		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				adapter.setPressPostion(position);
				adapter.notifyDataSetChanged();
				// The cancel check must come first, because Integer.parseInt("cancel") would throw
				// NumberFormatException.
				if (menuList.get(position).id.equals("cancel")) {
					layoutSelectPic1.hidePopup();
				} else {
					int type = Integer.parseInt(menuList.get(position).id);

					switch (type) {
					// 调用相机拍照
					case 1:
						Intent intent = new Intent(
								android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
						// The camera writes to external storage as <UserId>_userpic1.jpg.
						// onActivityResult case 12 rebuilds this exact path, so the two file names
						// must stay in step.
						intent.putExtra(
								MediaStore.EXTRA_OUTPUT,
								Uri.fromFile(new File(Environment
										.getExternalStorageDirectory(), Utility
										.getTicket(OrgsInfo.this).UserId
										+ "_userpic1.jpg")));
						startActivityForResult(intent, 12);
						break;
					// 调用相册
					case 2:
						Intent picture = new Intent(Intent.ACTION_PICK, null);
						picture.setDataAndType(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								"image/*");
						startActivityForResult(picture, 11);
						break;
					default:
						break;
					}
				}
			}
		});
		layoutSelectPic1 = (PopupButton) findViewById(R.id.layoutSelectPic1);
		layoutSelectPic1.setPopupView(view);

		View view2 = inflater.inflate(R.layout.popup, null);
		ListView lv2 = (ListView) view2.findViewById(R.id.lv);

		// Same menu list as the first popup, but with its own adapter, so the pressed position is
		// tracked per popup.
		final PopupAdapter adapter2 = new PopupAdapter(this, R.layout.popup_item, menuList);

		lv2.setAdapter(adapter2);
		lv2.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				adapter2.setPressPostion(position);
				adapter2.notifyDataSetChanged();
				if (menuList.get(position).id.equals("cancel")) {
					layoutSelectPic2.hidePopup();
				} else {
					int type = Integer.parseInt(menuList.get(position).id);

					switch (type) {
					// 调用相机拍照
					case 1:
						Intent intent = new Intent(
								android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
						intent.putExtra(
								MediaStore.EXTRA_OUTPUT,
								Uri.fromFile(new File(Environment
										.getExternalStorageDirectory(), Utility
										.getTicket(OrgsInfo.this).UserId
										+ "_idpic1.jpg")));
						// Request code 22 (camera, ID front). The photo lands in
						// <UserId>_idpic1.jpg, which case 22 in onActivityResult reopens.
						startActivityForResult(intent, 22);
						break;
					// 调用相册
					case 2:
						Intent picture = new Intent(Intent.ACTION_PICK, null);
						picture.setDataAndType(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								"image/*");
						startActivityForResult(picture, 21);
						break;
					default:
						break;
					}
				}
			}
		});
		layoutSelectPic2 = (PopupButton) findViewById(R.id.layoutSelectPic2);
		layoutSelectPic2.setPopupView(view2);

		View view3 = inflater.inflate(R.layout.popup, null);
		ListView lv3 = (ListView) view3.findViewById(R.id.lv);

		final PopupAdapter adapter3 = new PopupAdapter(this, R.layout.popup_item, menuList);

		lv3.setAdapter(adapter3);
		lv3.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				adapter3.setPressPostion(position);
				adapter3.notifyDataSetChanged();
				if (menuList.get(position).id.equals("cancel")) {
					layoutSelectPic3.hidePopup();
				} else {
					int type = Integer.parseInt(menuList.get(position).id);

					switch (type) {
					// 调用相机拍照
					case 1:
						Intent intent = new Intent(
								android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
						intent.putExtra(
								MediaStore.EXTRA_OUTPUT,
								Uri.fromFile(new File(Environment
										.getExternalStorageDirectory(), Utility
										.getTicket(OrgsInfo.this).UserId
										+ "_idpic2.jpg")));
						// Request code 32 (camera, ID back). The photo lands in
						// <UserId>_idpic2.jpg, which case 32 in onActivityResult reopens.
						startActivityForResult(intent, 32);
						break;
					// 调用相册
					case 2:
						Intent picture = new Intent(Intent.ACTION_PICK, null);
						picture.setDataAndType(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								"image/*");
						startActivityForResult(picture, 31);
						break;
					default:
						break;
					}
				}
			}
		});
		layoutSelectPic3 = (PopupButton) findViewById(R.id.layoutSelectPic3);
		layoutSelectPic3.setPopupView(view3);

		linearGender = (PopupButton) findViewById(R.id.linearGender);
		View view4 = inflater.inflate(R.layout.popup, null);
		ListView lv4 = (ListView) view4.findViewById(R.id.lv);// 性别

		final List<Menu> menuList4 = new ArrayList<Menu>();
		// The ids "M" and "F" are what the server receives as gender. The Chinese labels are only
		// for display.
		menuList4.add(new Menu("M", "男"));
		menuList4.add(new Menu("F", "女"));
		menuList4.add(new Menu("cancel", "取消"));

		final PopupAdapter adapter4 = new PopupAdapter(this, R.layout.popup_item, menuList4);
		lv4.setAdapter(adapter4);
		lv4.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				adapter4.setPressPostion(position);
				adapter4.notifyDataSetChanged();
				if (menuList4.get(position).id.equals("cancel")) {
					linearGender.hidePopup();
				} else {
					// The label goes into the text and the code into the tag. RealnameAuth checks
					// the text is non-empty but submits the tag.
					txtGender.setText(menuList4.get(position).name);
					txtGender.setTag(menuList4.get(position).id);

					linearGender.hidePopup();
				}
			}
		});
		linearGender.setPopupView(view4);

	}

	private void getParameters() {
		Intent from = this.getIntent();
		Id = from.getStringExtra("id");
		Text = from.getStringExtra("text");
		// Any auditStatus extra, whatever its value, turns the flag on. It is only tested for
		// null. When set, the loaded record does not overwrite the org name and Id that came from
		// the intent.
		if(from.getStringExtra("auditStatus")!=null){
			isAuditStutasN=true;
		}
		Utility.println("n:"+isAuditStutasN);
	}

	/**
	 * 选择图片后，获取图库图片的地址
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled camera, gallery or crop brings nothing to crop or upload.
		if (resultCode == RESULT_OK)
		switch (requestCode) {
		case 11:
			if (data != null) {
				// Gallery picks return a content URI in the result intent. startPhotoZoom receives
				// the original code (11, 21 or 31) so it can choose the crop shape.
				startPhotoZoom(data.getData(), requestCode);
			}
			break;
		case 12:
			// Camera results carry no data URI, because EXTRA_OUTPUT was given. The file path is
			// rebuilt from the same UserId-based name used when launching the camera.
			File temp = new File(Environment.getExternalStorageDirectory()
					+ "/" + Utility.getTicket(this).UserId + "_userpic1.jpg");
			startPhotoZoom(Uri.fromFile(temp), requestCode);
			break;
		case 21:
			if (data != null) {
				startPhotoZoom(data.getData(), requestCode);
			}
			break;
		case 22:
			File temp2 = new File(Environment.getExternalStorageDirectory()
					+ "/" + Utility.getTicket(this).UserId + "_idpic1.jpg");
			startPhotoZoom(Uri.fromFile(temp2), requestCode);
			break;
		case 31:
			if (data != null) {
				startPhotoZoom(data.getData(), requestCode);
			}
			break;
		case 32:
			File temp3 = new File(Environment.getExternalStorageDirectory()
					+ "/" + Utility.getTicket(this).UserId + "_idpic2.jpg");
			startPhotoZoom(Uri.fromFile(temp3), requestCode);
			break;
		// Crop results (original code + 100) all go to setPicToView, which uses the code range to
		// choose the image view and upload type.
		case 111:
		case 112:
			if (data != null) {
				setPicToView(data, requestCode);
			}
			break;
		case 121:
		case 122:
			if (data != null) {
				setPicToView(data, requestCode);
			}
			break;
		case 131:
		case 132:
			if (data != null) {
				setPicToView(data, requestCode);
			}
			break;
		}
		// Runs for every result, including cancelled ones and codes this activity did not start.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 裁剪图片方法实现
	 */
	@SuppressWarnings("deprecation")
	public void startPhotoZoom(Uri uri, int resultCode) {
		// The int parameter receives the pick or camera request code, not an activity result code.
		// 11 or 12 selects the square personal-photo crop, and every other value selects the 2:1
		// ID-card crop.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// crop=true是设置在开启的intent中设置显示的view可以剪裁
		intent.putExtra("crop", "true");

		// aspectX aspectY 是宽高的比例
		if (resultCode == 11 || resultCode == 12) {// 个人
			// The personal photo is cropped 1:1 and scaled to 150x150 pixels.
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);

			// outputX outputY 是剪裁图片的宽高
			intent.putExtra("outputX", 150);
			intent.putExtra("outputY", 150);
		} else
		// 证件
		{
			// ID card images are cropped 2:1 and scaled to 1000x500 pixels.
			intent.putExtra("aspectX", 2);
			intent.putExtra("aspectY", 1);

			// outputX outputY 是剪裁图片的宽高
			intent.putExtra("outputX", 1000);
			intent.putExtra("outputY", 500);

		}
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor actualimagecursor = managedQuery(uri, proj, null, null, null);
		String img_path;
		if (actualimagecursor != null && actualimagecursor.moveToFirst()) {
			int actual_image_column_index = actualimagecursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			img_path = actualimagecursor
					.getString(actual_image_column_index);
		} else {
			// 拍照返回的是文件地址，无法查询媒体库
			img_path = uri.getPath();
		}
		// A media row without a file path gives nothing to crop.
		if (img_path == null) {
			return;
		}
		// The source is copied next to itself under a random UUID name, e.g. /sdcard/DCIM/a.jpg
		// becomes /sdcard/DCIM/<uuid>.png. The crop output is then written to this copy instead of
		// the picked file. A failed copy is only logged, and the crop is still launched.
		UUID uuid = UUID.randomUUID();
		String destpath = img_path.substring(0, img_path.lastIndexOf('/') + 1)
				+ uuid.toString() + ".png";
		try {
			FileUtils.copyFile(img_path, destpath);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		Utility.println("destpath:" + destpath + " img_path:" + img_path);
		File file = new File(destpath);
		// Stored in the field so setPicToView can decode the cropped file after the crop activity
		// returns.
		imageUri = Uri.fromFile(file);

		intent.putExtra("scale", true);

		// 不通过data返回图片
		intent.putExtra("return-data", false);
		// 裁剪结果写入imageUri
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true); // no face detection

		// Adding 100 gives the crop result its own code, e.g. 11 becomes 111 and 32 becomes 132,
		// which onActivityResult routes to setPicToView.
		startActivityForResult(intent, resultCode + 100);

	}

	/**
	 * Reads the whole image through the content resolver. Returns null on an IOException, and
	 * whatever BitmapFactory gives, possibly null, for data it cannot decode.
	 */
	private Bitmap decodeUriAsBitmap(Uri uri) {
		Bitmap bitmap = null;
		try {
			InputStream in = getContentResolver().openInputStream(uri);
			bitmap = BitmapFactory.decodeStream(in);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return bitmap;
	}

	/**
	 * 裁剪后处理图片
	 */
	@SuppressWarnings("deprecation")
	private void setPicToView(Intent picdata, int requestCode) {
		// The crop result must carry an extras bundle, or nothing happens. The bitmap itself comes
		// from imageUri when that is set, and from the "data" extra otherwise.
		Bundle extras = picdata.getExtras();
		if (extras != null) {
			Bitmap photo = extras.getParcelable("data");
			// The file at imageUri is preferred over the inline "data" extra, since return-data
			// was turned off when the crop was requested.
			if (imageUri != null) {
				photo = decodeUriAsBitmap(imageUri);
			}
			if (photo == null) {
				return;
			}
			Drawable drawable = new BitmapDrawable(photo);
			try {

				// Each range covers the gallery and camera variant of one slot: 111 and 112 are
				// the personal photo, uploaded as type "1".
				if (requestCode >= 111 && requestCode <= 112) {
					userPic.setImageDrawable(drawable);

					this.UploadPic(photo, "1");
					layoutSelectPic1.hidePopup();
				}
				if (requestCode >= 121 && requestCode <= 122) {
					idPic1.setImageDrawable(drawable);

					this.UploadPic(photo, "2");
					layoutSelectPic2.hidePopup();
				}
				if (requestCode >= 131 && requestCode <= 132) {
					idPic2.setImageDrawable(drawable);

					this.UploadPic(photo, "3");
					layoutSelectPic3.hidePopup();
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Id is the org id that RealnameAuth submits, taken from the intent or from the loaded record.
	 * Text is only shown as the org name in the banner.
	 */
	private String Id="";
	private String Text="";
	private boolean isAuditStutasN=false;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			this.finish();
			break;
		case R.id.ivCloseMsg:
			// Closing the banner while the status is Y also saves a flag. On the next load, the Y
			// branch reads that flag and keeps the banner hidden.
			if (auditStatus != null && auditStatus.equals("Y")) {
				linearMsg.setVisibility(View.GONE);
				Utility.setTipOranInfoStatus(this, true);
			} else {
				linearMsg.setVisibility(View.GONE);
			}
			break;
		case R.id.btnSubmit:
			this.RealnameAuth();
			break;
		case R.id.tvExitEdit:
			// Leaves this screen for Orgs_Add, passing audit status N, and finishes so that back
			// does not return here.
			Intent intent = new Intent(this, Orgs_Add.class);
			intent.putExtra("auditstatus", "N");
			this.startActivity(intent);
			this.finish();
			break;
		case R.id.txtBirth:
		case R.id.linearBirth:
			// Ids 1 and 2 are handled by onCreateDialog. With managed dialogs the Activity builds
			// each id once and reuses it, so the picker keeps its first initial date.
			showDialog(1);
			break;
		case R.id.txtJoinDate:
		case R.id.linearJoinDate:
			showDialog(2);
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// 监听时间变化的控件
		DatePickerDialog.OnDateSetListener callback = null;
		switch (id) {
		case 1:
			c = Calendar.getInstance();
			callback = new DatePickerDialog.OnDateSetListener() {
				public void onDateSet(DatePicker dp, int year, int month,
						int dayOfMonth) {
					// DatePicker months are zero-based, and nothing is zero-padded: year 2020,
					// month 0, day 5 gives "2020-1-5".
					txtBirth.setText(year + "-" + (month + 1) + "-"
							+ dayOfMonth);
				}
			};
			// 根据callback，c.get(Calendar.YEAR), c.get(Calendar.MONTH)，c.get(Calendar.DAY_OF_MONTH)
			// 初始化日期时间
			dialog = new DatePickerDialog(this, callback, c.get(Calendar.YEAR),
					c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
			break;
		case 2:
			c = Calendar.getInstance();
			callback = new DatePickerDialog.OnDateSetListener() {
				public void onDateSet(DatePicker dp, int year, int month,
						int dayOfMonth) {
					txtJoinDate.setText(year + "-" + (month + 1) + "-"
							+ dayOfMonth);
				}
			};
			// 根据callback，c.get(Calendar.YEAR), c.get(Calendar.MONTH)，c.get(Calendar.DAY_OF_MONTH)
			// 初始化日期时间
			dialog = new DatePickerDialog(this, callback, c.get(Calendar.YEAR),
					c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
			break;
		default:
			break;
		}
		return dialog;
	}

	/**
	 * Maps the one-letter audit code to its display label. Any other code, including the empty
	 * string used when the record has none, gives an empty label.
	 */
	public String getStatusText(String auditstatus) {
		String ret = "";
		if (auditstatus.equals("Y")) {
			ret = "审核通过";
		} else if (auditstatus.equals("D")) {
			ret = "待审核";
		} else if (auditstatus.equals("R")) {
			ret = "退回重填";
		} else if (auditstatus.equals("N")) {
			ret = "退回修改";
		}
		return ret;
	}

	AsyncTaskLeagueMemberGet taskLeagueMemberGet = null;

	/**
	 * Loads the current member record. doInBackground only collects either an error or the raw
	 * body. All parsing and view updates run in onPostExecute on the UI thread.
	 */
	class AsyncTaskLeagueMemberGet extends
			AsyncTask<RequestPacket, Void, ResponsePacket> {

		@Override
		protected ResponsePacket doInBackground(RequestPacket... args) {
			RequestPacket request = args[0];
			final ResponsePacket response = new ResponsePacket();
			TransServer server = new TransServer(Utility.getHttpServerHost(OrgsInfo.this));

			// The packet returned below holds whatever these callbacks have filled in by the time
			// request returns.
			server.request(request, new ResponseHandler() {

				@Override
				public void onError(Object source, RequestPacket request,
						Exception e) {
					response.Error = new ResponseError();
					// An exact class match is used, so only ServerException itself maps to the
					// server-error message. Every other exception, subclasses included, is
					// reported as a network error.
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
						String responseHtml, String sessionId) {
					// A non-null result from parseJson marks the body as an error reply. Only when
					// it is null are the body and session id kept for parsing.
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
				Utility.showToast(OrgsInfo.this, response.Error.Message, Toast.LENGTH_LONG);
			} else {
				JSONParser parser = new JSONParser();
				try {
					Object responseJson = parser
							.parse(response.ResponseHTML);

					JSONObject result = (JSONObject) responseJson;

					if (result.get("code").toString()
							.equals(getString(R.string.Response_Code_Success))) {
						if (result.get("data") != null) {
							// The data field is turned back into text and parsed a second time, so
							// the record is read the same way whether the server sends it as a
							// nested object or as a JSON string.
							Object jsonContent = parser.parse(result.get(
									"data").toString());
							JSONObject entity = (JSONObject) jsonContent;
							
							// When the screen was opened with an auditStatus extra, the org name
							// and id from the intent take priority over the stored ones.
							if(!isAuditStutasN){
							tvOrgsName
							.setText(entity.get("leagueOrg") != null ? entity
									.get("leagueOrg").toString() : "");
							Id=entity.get("leagueOrgId") != null ? entity.get("leagueOrgId").toString() : "";
							}
							txtName.setText(entity.get("realname") != null ? entity
											.get("realname").toString() : "");
							txtGender.setTag(entity.get("gender") != null ? entity
									.get("gender").toString() : "");
							// Any gender value other than m or M, in either case, is shown as
							// female. The raw value is still kept in the tag for submission.
							if (entity.get("gender") != null) {
								txtGender.setText(entity.get("gender")
										.toString().toLowerCase().equals("m") ? "男"
										: "女");
							}
							txtId.setText(entity.get("idNo") != null ? entity
									.get("idNo").toString() : "");
							txtCode.setText(entity.get("leagueMemberNo") != null ? entity
											.get("leagueMemberNo").toString()
											: "");
							txtNation
									.setText(entity.get("nation") != null ? entity
											.get("nation").toString() : "");
							txtPlace.setText(entity.get("nativePlace") != null ? entity
											.get("nativePlace").toString() : "");
							// Missing dates show the placeholder 未设置. RealnameAuth treats that
							// placeholder as not set and blocks submission.
							txtBirth.setText(entity.get("birthday") != null ? entity
									.get("birthday").toString() : "未设置");
							txtJoinDate
									.setText(entity.get("joinDate") != null ? entity
											.get("joinDate").toString() : "未设置");
							txtJoinAddress.setText(entity.get("joinPlace") != null ? entity
											.get("joinPlace").toString() : "");

							// Missing status becomes "" rather than null, so the branches below
							// all miss and the label is empty.
							auditStatus = entity.get("auditStatus") != null ? entity
									.get("auditStatus").toString() : "";

							if (auditStatus != null) {
								// Approved (Y) and pending (D) records are read-only: submit is
								// hidden and the photo popups, text fields and date rows are
								// disabled.
								if (auditStatus.equals("Y")) {// 审核通过
									btnSubmit.setVisibility(View.GONE);

									layoutSelectPic1.SetEnable(false);
									layoutSelectPic2.SetEnable(false);
									layoutSelectPic3.SetEnable(false);

									txtName.setEnabled(false);
									txtId.setEnabled(false);
									txtCode.setEnabled(false);
									txtNation.setEnabled(false);
									txtPlace.setEnabled(false);
									txtJoinAddress.setEnabled(false);

									linearBirth.setEnabled(false);
									linearJoinDate.setEnabled(false);

									// The flag saved when the user closed the banner on an
									// approved record keeps the banner hidden on later loads.
									if (Utility.getTipOranInfoStatus(OrgsInfo.this)) {
										linearMsg.setVisibility(View.GONE);
									} else {
										linearMsg.setVisibility(View.VISIBLE);
									}
								} else if (auditStatus.equals("D")) {// 等待审批
									btnSubmit.setVisibility(View.GONE);

									layoutSelectPic1.SetEnable(false);
									layoutSelectPic2.SetEnable(false);
									layoutSelectPic3.SetEnable(false);

									txtName.setEnabled(false);
									txtId.setEnabled(false);
									txtCode.setEnabled(false);
									txtNation.setEnabled(false);
									txtPlace.setEnabled(false);
									txtJoinAddress.setEnabled(false);

									linearMsg.setVisibility(View.VISIBLE);
									
									linearBirth.setEnabled(false);
									linearJoinDate.setEnabled(false);
								} else if (auditStatus.equals("R")) {// 退回重填
									// Returned for refill (R): all edit controls are enabled
									// again, and RealnameAuth will send the update action instead
									// of auth.
									btnSubmit.setVisibility(View.VISIBLE);

									layoutSelectPic1.SetEnable(true);
									layoutSelectPic2.SetEnable(true);
									layoutSelectPic3.SetEnable(true);

									txtName.setEnabled(true);
									txtId.setEnabled(true);
									txtCode.setEnabled(true);
									txtNation.setEnabled(true);
									txtPlace.setEnabled(true);
									txtJoinAddress.setEnabled(true);

									linearMsg.setVisibility(View.VISIBLE);
									
								} else if (auditStatus.equals("N")) {// 退回修改
									// Returned for changes (N): fields keep their default state.
									// Only the banner and the link to Orgs_Add are shown.
									linearMsg.setVisibility(View.VISIBLE);
									tvExitEdit.setVisibility(View.VISIBLE);
								}
								tvMsg.setText("当前状态为："
										+ getStatusText(auditStatus));
							}

							if ((entity.get("headUrl") != null)
									&& (entity.get("headUrl").toString()
											.length() > 0)) {

								userPic.setUrl("http://"
										+ Utility.getHttpServerHost(OrgsInfo.this) + "/upload"
										+ entity.get("headUrl").toString());
								userPic.autoDownload();
								// The tag keeps the relative path, which is what RealnameAuth
								// checks and sends back as headUrl. So a loaded photo counts as
								// already uploaded.
								userPic.setTag(entity.get("headUrl").toString());
							}

							if ((entity.get("idFrontUrl") != null)
									&& (entity.get("idFrontUrl").toString()
											.length() > 0)) {

								idPic1.setUrl("http://"
										+ Utility.getHttpServerHost(OrgsInfo.this) + "/upload"
										+ entity.get("idFrontUrl").toString());
								idPic1.autoDownload();
								idPic1.setTag(entity.get("idFrontUrl")
										.toString());
							}

							if ((entity.get("idBackUrl") != null)
									&& (entity.get("idBackUrl").toString()
											.length() > 0)) {

								idPic2.setUrl("http://"
										+ Utility.getHttpServerHost(OrgsInfo.this) + "/upload"
										+ entity.get("idBackUrl").toString());
								idPic2.autoDownload();
								idPic2.setTag(entity.get("idBackUrl")
										.toString());
							}

						}

					} else {
						Utility.showToast(OrgsInfo.this, result.get("msg")
								.toString(), Toast.LENGTH_LONG);
					}
				} catch (ParseException e) {
					Utility.showToast(OrgsInfo.this, R.string.error_ServerErr, Toast.LENGTH_LONG);
					e.printStackTrace();
				}
			}
			// Runs after both the error and the success path. It closes the wait dialog and
			// releases this task from the pool.
			Utility.cancelWaitDialog();
			AsyncTaskPool.finishTask(this);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Utility.println("AsyncTaskNews Canceled");
		}
	}

	AsyncTaskRealnameAuth taskRealnameAuth = null;

	/**
	 * Last audit code loaded from the server. It picks the submit action and decides whether
	 * closing the banner saves the tip flag.
	 */
	String auditStatus;

	void LeagueMemberGet() {
		// A second call while a load is still running is ignored rather than queued.
		if (taskLeagueMemberGet != null
				&& taskLeagueMemberGet.getStatus().equals(AsyncTask.Status.RUNNING)) {
			Utility.println("taskLeagueMemberGet is busy");
			return;
		}

		Map<String, String> jsonMap = new HashMap<String, String>();

		// The load request sends an empty JSON object. The session id alone identifies the member.
		String jsonData = JSONObject.toJSONString(jsonMap);

		RequestPacket request = new RequestPacket();
		request.action = getString(R.string.action_member_leagueMemberGet);
		request.body = jsonData;
		request.sessionId = Utility.getTicket(this).SessionId;

		taskLeagueMemberGet = (AsyncTaskLeagueMemberGet) AsyncTaskPool
				.addTask(new AsyncTaskLeagueMemberGet());
		Utility.showWaitDialog(this, R.string.alert_wait, taskLeagueMemberGet);
		// A null from addTask means the pool did not register the task. The wait dialog already
		// shown is closed and nothing is run.
		if (taskLeagueMemberGet == null) {
			Utility.cancelWaitDialog();
			return;
		}
		taskLeagueMemberGet.execute(request);
	}

	void RealnameAuth() {
		if (taskRealnameAuth != null
				&& taskRealnameAuth.getStatus().equals(AsyncTask.Status.RUNNING)) {
			Utility.println("taskRealnameAuth is busy");
			return;
		}
		// Checks run in the order the form shows its fields, and stop at the first failure with a
		// toast naming it.
		if (txtName.getText().toString().length() <= 0) {
			Utility.showToast(this, "请设置真实姓名!", Toast.LENGTH_LONG);
			return;
		}
		if (txtGender.getText() == null
				|| txtGender.getText().toString().length() <= 0) {
			Utility.showToast(this, "请选择性别!", Toast.LENGTH_LONG);
			return;
		}
		if (txtId.getText().toString().length() <= 0) {
			Utility.showToast(this, "请输入身份证!", Toast.LENGTH_LONG);
			return;
		}
		if (txtCode.getText().toString().length() <= 0) {
			Utility.showToast(this, "请输入团员编号!", Toast.LENGTH_LONG);
			return;
		}
		if (txtNation.getText().toString().length() <= 0) {
			Utility.showToast(this, "请输入民族!", Toast.LENGTH_LONG);
			return;
		}
		if (txtPlace.getText().toString().length() <= 0) {
			Utility.showToast(this, "请输入籍贯!", Toast.LENGTH_LONG);
			return;
		}

		if (txtBirth.getText().toString().length() <= 0
				|| txtBirth.getText().toString().equals("未设置")) {
			Utility.showToast(this, "请输入出生年月!", Toast.LENGTH_LONG);
			return;
		}
		if (txtJoinDate.getText().toString().length() <= 0
				|| txtJoinDate.getText().toString().equals("未设置")) {
			Utility.showToast(this, "请输入入团日期!", Toast.LENGTH_LONG);
			return;
		}
		if (txtJoinAddress.getText().toString().length() <= 0) {
			Utility.showToast(this, "请输入入团地点!", Toast.LENGTH_LONG);
			return;
		}
		// Tags are filled either by a loaded image path or by a successful upload. So a picked
		// image whose upload has not finished still fails this check.
		if (userPic.getTag() == null || userPic.getTag().toString().length() <= 0||userPic.getTag().toString().equals("未设置")) {
			Utility.showToast(this, "请选择本人照片!", Toast.LENGTH_LONG);
			return;
		}
		if (idPic1.getTag() == null || idPic1.getTag().toString().length() <= 0||idPic1.getTag().toString().equals("未设置")) {
			Utility.showToast(this, "请选择身份证照片正面!", Toast.LENGTH_LONG);
			return;
		}
		if (idPic2.getTag() == null || idPic2.getTag().toString().length() <= 0||idPic2.getTag().toString().equals("未设置")) {
			Utility.showToast(this, "请选择身份证照片反面!", Toast.LENGTH_LONG);
			return;
		}


		Map<String, String> jsonMap = new HashMap<String, String>();

		jsonMap.put("leagueOrgId", Id);
		jsonMap.put("realname", txtName.getText().toString());
		// Sends the gender code held in the tag, not the displayed label.
		jsonMap.put("gender",  txtGender.getTag().toString());
		jsonMap.put("idNo",  txtId.getText().toString());
		jsonMap.put("leagueMemberNo", txtCode.getText().toString());
		jsonMap.put("nation", txtNation.getText().toString());
		jsonMap.put("nativePlace", txtPlace.getText().toString());
		jsonMap.put("birthday", txtBirth.getText().toString());
		// The placeholder was already rejected above, so joinDate and signDate both carry the
		// chosen join date text.
		jsonMap.put("joinDate", txtJoinDate.getText().toString().equals("未设置")?DateUtilly.Date2String(DateUtilly.getDateNow(), "yyyy-MM-dd"):txtJoinDate.getText().toString());
		jsonMap.put("joinPlace", txtJoinAddress.getText().toString());
		jsonMap.put("signDate", txtJoinDate.getText().toString().equals("未设置")?DateUtilly.Date2String(DateUtilly.getDateNow(), "yyyy-MM-dd"):txtJoinDate.getText().toString());
		jsonMap.put("headUrl",
				userPic.getTag()!=null?userPic.getTag().toString():"");
		jsonMap.put("idFrontUrl", idPic1.getTag()!=null?idPic1.getTag().toString():"");
		jsonMap.put("idBackUrl", idPic2.getTag()!=null?idPic2.getTag().toString():"");

		String jsonData = JSONObject.toJSONString(jsonMap);

		Utility.println(jsonData);

		RequestPacket request = new RequestPacket();

		// 退回重填时提交修改，否则提交认证
		if (auditStatus != null && auditStatus.equals("R")) {
			// A record returned for refill (R) is updated in place. Any other status, or none,
			// submits a new auth request.
			request.action = getString(R.string.action_member_leagueMemberGetUpdate);
		} else {
			request.action = getString(R.string.action_member_realnameAuth);
		}

		request.body = jsonData;
		request.sessionId = Utility.getTicket(this).SessionId;

		taskRealnameAuth = (AsyncTaskRealnameAuth) AsyncTaskPool
				.addTask(new AsyncTaskRealnameAuth());
		Utility.showWaitDialog(this, R.string.alert_wait, taskRealnameAuth);
		if (taskRealnameAuth == null) {
			Utility.cancelWaitDialog();
			return;
		}
		taskRealnameAuth.execute(request);
	}

	class AsyncTaskRealnameAuth extends
			AsyncTask<RequestPacket, Void, ResponsePacket> {

		@Override
		protected ResponsePacket doInBackground(RequestPacket... args) {
			RequestPacket request = args[0];
			final ResponsePacket response = new ResponsePacket();
			TransServer server = new TransServer(Utility.getHttpServerHost(OrgsInfo.this));

			server.request(request, new ResponseHandler() {

				@Override
				public void onError(Object source, RequestPacket request,
						Exception e) {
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
				public void onReceive(Object source, RequestPacket request,
						String responseHtml, String sessionId) {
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
				Utility.showToast(OrgsInfo.this, response.Error.Message, Toast.LENGTH_LONG);
			} else {
				JSONParser parser = new JSONParser();
				try {
					Object responseJson = parser
							.parse(response.ResponseHTML);

					JSONObject result = (JSONObject) responseJson;

					if (result.get("code").toString()
							.equals(getString(R.string.Response_Code_Success))) {

						// On success the screen closes. Any other code shows the server's msg and
						// leaves the form open.
						Utility.showToast(OrgsInfo.this, "提交成功", Toast.LENGTH_LONG);
						OrgsInfo.this.finish();
					} else {
						Utility.showToast(OrgsInfo.this, result.get("msg")
								.toString(), Toast.LENGTH_LONG);
					}
				} catch (ParseException e) {
					Utility.showToast(OrgsInfo.this, R.string.error_ServerErr, Toast.LENGTH_LONG);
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

	AsyncTaskUploadPic taskUploadPic = null;

	/**
	 * 上传图片
	 * 
	 * @param photodata
	 * @param result
	 *            图片类型：1本人照片，2身份证正面，3身份证反面
	 */
	void UploadPic(Bitmap photodata, String result) throws IOException {
		// Only one upload runs at a time. A picture cropped during an upload is shown but not
		// sent, so its tag keeps the previous path.
		if (taskUploadPic != null
				&& taskUploadPic.getStatus().equals(AsyncTask.Status.RUNNING)) {
			Utility.println("taskUploadPic is busy");
			return;
		}
		Utility.showWaitDialog(this, "正在上传图片...", false);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument of 100 has no effect on the output.
		photodata.compress(Bitmap.CompressFormat.PNG, 100, baos);

		baos.close();

		byte[] buffer = baos.toByteArray();

		// Base64.DEFAULT inserts line breaks into the encoded text. The whole string becomes the
		// request body.
		String photo = Base64.encodeToString(buffer, 0, buffer.length,
				Base64.DEFAULT);

		RequestPacket request = new RequestPacket();
		request.action = getString(R.string.action_imgupload);
		request.body = photo;
		request.sessionId = Utility.getTicket(this).SessionId;
		// clientOS carries the image type ("1" personal, "2" ID front, "3" ID back) to the server.
		// onReceive copies it back so the result can be routed to the right view.
		request.clientOS = result;

		taskUploadPic = (AsyncTaskUploadPic) AsyncTaskPool
				.addTask(new AsyncTaskUploadPic());
		if (taskUploadPic == null) {
			Utility.cancelWaitDialog();
			return;
		}
		taskUploadPic.execute(request);
	}

	class AsyncTaskUploadPic extends
			AsyncTask<RequestPacket, Void, ResponsePacket> {

		@Override
		protected ResponsePacket doInBackground(RequestPacket... args) {
			RequestPacket request = args[0];
			final ResponsePacket response = new ResponsePacket();
			TransServer server = new TransServer(Utility.getHttpServerHost(OrgsInfo.this));

			server.request(request, new ResponseHandler() {

				@Override
				public void onError(Object source, RequestPacket request,
						Exception e) {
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
				public void onReceive(Object source, RequestPacket request,
						String responseHtml, String sessionId) {
					response.Error = ResponseError.parseJson(responseHtml);
					if (response.Error == null) {
						response.ResponseHTML = responseHtml;
						response.SessionId = sessionId;
						// Copying the type into Result lets onPostExecute know which image view
						// the returned path belongs to.
						response.Result = request.clientOS;
					}
				}
			});

			return response;
		}

		@Override
		protected void onPostExecute(ResponsePacket response) {
			if (response.Error != null) {
				Utility.showToast(OrgsInfo.this, response.Error.Message, Toast.LENGTH_LONG);
			} else {
				JSONParser parser = new JSONParser();
				try {
					Object responseJson = parser
							.parse(response.ResponseHTML);

					JSONObject result = (JSONObject) responseJson;

					if (result.get("code").toString()
							.equals(getString(R.string.Response_Code_Success))) {
						String userPicPath = "";
						if (result.get("data") != null) {
							userPicPath = result.get("data").toString();
						}

						if (userPicPath.length() > 0) {
							// The type code picks which view's tag receives the server path. An
							// empty data field leaves every tag unchanged.
							switch (Integer.parseInt(response.Result.toString())) {
							case 1:
								userPic.setTag(userPicPath);
								break;
							case 2:
								idPic1.setTag(userPicPath);
								break;
							case 3:
								idPic2.setTag(userPicPath);
								break;
							}
						}
					} else {
						// Failure codes go to Utility.gotoError first, then the server's message
						// is shown.
						Utility.gotoError(OrgsInfo.this, result.get("code").toString());
						Utility.showToast(OrgsInfo.this, result.get("msg")
								.toString(), Toast.LENGTH_LONG);
					}
				} catch (ParseException e) {
					Utility.showToast(OrgsInfo.this, R.string.error_ServerErr, Toast.LENGTH_LONG);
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
	 * Adapter for the popup menus, with one text row per Menu entry. It reads the list it is given
	 * directly, so all three photo popups show the same shared list.
	 */
	public class PopupAdapter extends BaseAdapter {
		private List<Menu> list;
		private int selection;
		private int resource;

		/**
		 * @param context
		 *            指定的上下文对象
		 * @param resource
		 *            条目的模板文件
		 * @param objects
		 *            数据对象
		 */

		public PopupAdapter(Context context, int resource,
				List<Menu> objects) {
			this.initParams(resource, objects);
		}

		private void initParams(int resource, List<Menu> objects) {
			this.resource = resource;
			// -1 means no row has been pressed yet.
			this.selection = -1;
			this.list = objects;
		}

		@Override
		public Object getItem(int position) {
			// Positions past the end give null instead of throwing.
			if (position < list.size())
				return this.list.get(position);
			else {
				return null;
			}
		}

		// 统计list中的项目数
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		// 返回条目的view对象
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = null;
			final ViewHolder holder;
			final Menu menu = (Menu) getItem(position);
			// Recycled rows reuse the ViewHolder stored in their tag, so findViewById runs only
			// once for each row view that is inflated.
			if (convertView == null) {
				view = LayoutInflater.from(OrgsInfo.this).inflate(resource, null);
				holder = new ViewHolder();
				holder.tv = (TextView) view.findViewById(R.id.tv);
				holder.layout_line = (LinearLayout) view.findViewById(R.id.layout_line);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}

			holder.tv.setText(menu.name);
			// Only the cancel row shows the separator line, which sets it apart from the real
			// choices.
			if (menu.id.equals("cancel")) {
				holder.layout_line.setVisibility(View.VISIBLE);
			} else {
				holder.layout_line.setVisibility(View.GONE);
			}

			return view;
		}

		public void setPressPostion(int position) {
			this.selection = position;
		}

		class ViewHolder {
			TextView tv;
			LinearLayout layout_line;
		}

	}
}
