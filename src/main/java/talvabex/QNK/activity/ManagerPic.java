/*
 * Lets the user review, add and remove images kept as one comma-separated string of server paths.
 * The string arrives in the "imgurls" extra and is handed back under result code 5 when the user
 * leaves. New images come from the camera or the gallery and pass through the system crop into a
 * fresh PNG copy. An AsyncTask uploads that copy as Base64, and the path in the reply is appended
 * to the string. Each change to the string is followed by BindPic, which rebuilds the shared image
 * list from it and refreshes the list view.
 */
package talvabex.QNK.activity;

import android.content.ContentResolver;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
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
import java.util.List;
import java.util.UUID;

import talvabex.QNK.entity.ImagesEntity;
import talvabex.QNK.entity.Menu;
import talvabex.QNK.entity.ResponseError;
import talvabex.QNK.trans.RequestPacket;
import talvabex.QNK.trans.ResponseHandler;
import talvabex.QNK.trans.ResponsePacket;
import talvabex.QNK.trans.ServerException;
import talvabex.QNK.trans.TransServer;
import talvabex.QNK.util.FileUtils;
import talvabex.QNK.util.LayersLayout;
import talvabex.QNK.util.MaskImage;
import talvabex.QNK.util.PopupButton;
import talvabex.QNK.util.Utility;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class ManagerPic extends BaseActivity implements OnClickListener {

    private XListView list;
    private ImageAdapter imagesAdapter;
    private ArrayList<ImagesEntity> imageList=new ArrayList<ImagesEntity>();
    /**
     * Holds server-relative paths only; BindPic adds the HTTP file host in front of each when it
     * builds list entries. It becomes null when the starting Intent lacks the extra, and stays so
     * unless an upload sets it.
     */
    private String imgurls="";//用逗号分割的图片网址
    private String imgPath = "";
    private String imgName = "";
    private Button btnBack;
    private Button btnAdd;
    private Button btnSubmit;
    private LayoutInflater inflater;
    private PopupButton btnSelectPic;
    private PopupButton linearGender;
    private LayersLayout layersLayout;
    /**
     * Target file of the current crop: set in startPhotoZoom before the crop starts, and decoded
     * in setPicToView once the crop returns.
     */
    Uri imageUri;
	/**
	 * The three request codes are matched in onActivityResult, so they must stay distinct.
	 */
	private static final int PHOTO_WITH_CAMERA = 37; // 拍摄照片
    private static final int PHOTO_WITH_DATA = 18; // 从 SD 卡中读取
    private static final int DROP_PHOTO = 38;// 截取照片
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.managerpic);
        // BindView must run first, because it finds the list view that BindPic writes into. Its
        // own BindPic call sees imgurls still empty and installs an adapter over an empty list.
        BindView();
        
        getParameters();
        
    }
    private void getParameters(){
    	Intent intent = getIntent();
    	// getStringExtra gives null when the extra is absent, and the list then stays as BindView
    	// left it.
    	imgurls=intent.getStringExtra("imgurls");
    	if(imgurls!=null && imgurls.length()>0) {
    		BindPic();
    	}

    }
    void BindView(){
    	btnBack=(Button)findViewById(R.id.btnBack);
    	btnBack.setOnClickListener(this);
    	
    	btnAdd=(Button)findViewById(R.id.btnAdd);
    	btnAdd.setOnClickListener(this);
    	
    	btnSubmit=(Button)findViewById(R.id.btnSubmit);
    	btnSubmit.setOnClickListener(this);
    	
        inflater=LayoutInflater.from(this);
        View view=inflater.inflate(R.layout.popup, null);

        final ListView lv=(ListView) view.findViewById(R.id.lv);
        // Menu ids double as commands. "cancel" closes the popup, and every other id is passed to
        // parseInt below, so any new id must be numeric.
        final List<Menu> menuList = new ArrayList<Menu>();
        menuList.add(new Menu("1",  "拍照"));
        menuList.add(new Menu("2", "从手机相册选择"));
        menuList.add(new Menu("cancel",  "取消"));
        final PopupAdapter adapter = new PopupAdapter(this, R.layout.popup_item, menuList);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.setPressPostion(position);
                adapter.notifyDataSetChanged();
                if(menuList.get(position).id.equals("cancel")){
                    btnSelectPic.hidePopup();
                }
                else{
                	// Id 1 opens the camera and id 2 the gallery. The popup stays open until
                	// setPicToView hides it after a crop yields an image.
                	int type= Integer.parseInt(menuList.get(position).id);
                	switch (type){	
		        	case 1: doTakePhoto();break;
		        	case 2: doPickPhotoFromGallery();	    	
		        	}
                }
            }
        });
        btnSelectPic = (PopupButton) findViewById(R.id.linearSelectPic);
        btnSelectPic.setPopupView(view);
        
    	list=(XListView)findViewById(R.id.main_item_list);
        // An adapter over a null list reports zero rows; the BindPic call below replaces it right
        // away.
        list.setAdapter(new ImageAdapter(null));
        list.setPullLoadEnable(false);
        list.setPullRefreshEnable(false);
        BindPic();
    }
    private void BindPic(){
    	if(imgurls!=null){
            Utility.println("imgurls:"+imgurls);
        	imageList.clear();
    		// Empty pieces are skipped, so extra commas add no rows: ",a.png,,b.png" yields two
    		// entries.
    		for(String s : imgurls.split(",")){
    			if(s!=null && s.length()>0) {
    				imageList.add(new ImagesEntity(Utility.getHttpServerHostFilePath(this) + s));
    			}
    		}
	        // The adapter is created once over imageList itself. Later calls refill that same list
	        // and pass it to reload, so the activity and the adapter share one ArrayList.
	        if(imagesAdapter==null){
	        	imagesAdapter=new ImageAdapter(imageList);
	            list.setAdapter(imagesAdapter);            
	        }
	        else {
	        	imagesAdapter.reload(imageList);
	        	imagesAdapter.notifyDataSetChanged();
	        }
	        list.setPullLoadEnable(false);
	        list.setPullRefreshEnable(false);
    	}
    }

    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled. A cancelled pick, shot or crop goes straight to the
        // superclass call.
        if (resultCode == RESULT_OK) {
	        switch (requestCode) {
		        // 如果是直接从相册获取
	        case PHOTO_WITH_DATA:
	            ContentResolver resolver = getContentResolver();
	            // 照片的原始资源地址
	            Uri originalUri = data.getData();
	            // The gallery's content Uri goes straight to the crop, and startPhotoZoom resolves
	            // it to a file path through MediaStore.
	            startPhotoZoom(originalUri);
	            break;
		        // 如果是调用相机拍照时
	        case PHOTO_WITH_CAMERA:
	            // The camera wrote to the fixed image.jpg path set in doTakePhoto. Nothing happens
	            // here if storage is no longer mounted.
	            String status = Environment.getExternalStorageState();
	            if (status.equals(Environment.MEDIA_MOUNTED)) {
	                File temp = new File(Environment.getExternalStorageDirectory()
	                        + "/image.jpg");
	                startPhotoZoom(Uri.fromFile(temp));
	            }
	            break;
		        // 取得裁剪后的图片
	        case DROP_PHOTO:
		        // setPicToView reads the cropped image from the imageUri field; this Intent only
		        // has to be non-null.
		        if (data != null) {
		            setPicToView(data);
		        }
		        break;
		        default:
		        	break;
	        }
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Launches the system crop at a 2:1 aspect with 600x300 output. The source is looked up in
     * MediaStore for its file path and copied to a new file, and the crop writes its result into
     * that copy. A camera photo's file:// Uri gives no cursor, so its own path is used.
     */
    public void startPhotoZoom(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");// 才能出剪辑的小方框，不然没有剪辑功能，只能选取图片
        intent.putExtra("aspectX", 2); // 宽高的比例
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 600); //宽高的大小
        intent.putExtra("outputY", 300);
        String[] proj = {MediaStore.Images.Media.DATA };
        Cursor actualimagecursor = managedQuery(uri,proj,null,null,null);
        String img_path;
        if (actualimagecursor != null && actualimagecursor.moveToFirst()){
            int actual_image_column_index = actualimagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            img_path = actualimagecursor.getString(actual_image_column_index);
        } else {
            // 拍照返回的是文件地址，无法查询媒体库
            img_path = uri.getPath();
        }
        // A media row without a file path gives nothing to crop.
        if (img_path == null) {
            return;
        }
            UUID uuid = UUID.randomUUID();
	        // The copy sits beside the source under a random name, so /sdcard/DCIM/x.jpg gives
	        // /sdcard/DCIM/<uuid>.png. A path with no slash gives lastIndexOf -1, and the copy is
	        // then just <uuid>.png.
	        String destpath =img_path.substring(0,img_path.lastIndexOf('/')+1) + uuid.toString() + ".png";
            try {
				// A failed copy is only logged, and the crop is still launched with its output
				// aimed at destpath.
				FileUtils.copyFile(img_path, destpath);
			} catch (IOException e) {
				e.printStackTrace();
			}
			Utility.println("destpath:"+ destpath+" img_path:"+img_path);
            File file = new File(destpath);
            // The field is set, not a local, so that setPicToView can find the crop output when
            // the result arrives later.
            imageUri = Uri.fromFile(file);
	        intent.putExtra("scale", true);
		    // With return-data false, the crop writes into the output Uri instead of returning the
		    // bitmap as an extra.
		    intent.putExtra("return-data", false);
		    intent.putExtra("output",imageUri); 
		    intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString()); // 图片格式
		    intent.putExtra("noFaceDetection", true); // 取消人脸识别
		    startActivityForResult(intent, DROP_PHOTO); //获取剪切的图片

    }

  /**
   * Returns null when the Uri cannot be opened (FileNotFoundException is an IOException) or when
   * BitmapFactory cannot decode the stream.
   */
  private Bitmap decodeUriAsBitmap(Uri uri){
      Bitmap bitmap = null;
      try {
          InputStream in = getContentResolver().openInputStream(uri);
          bitmap = BitmapFactory.decodeStream(in);
          in.close();
      } catch (IOException e) {
          e.printStackTrace();
          bitmap = null;
      }

      return bitmap;
  }
    private void setPicToView(Intent picdata) {        
        Bundle extras = picdata.getExtras();
        // Nothing at all happens when the result Intent carries no extras.
        if (extras != null) {
            Bitmap photo = extras.getParcelable("data");
            // The inline "data" bitmap is used only while imageUri is null; after startPhotoZoom
            // has run, the decoded crop file replaces it.
            if(imageUri!=null){
            	photo =decodeUriAsBitmap(imageUri);
            }
            if (photo == null) {
                return;
            }
            
            Drawable drawable = new BitmapDrawable(photo);
            // The chooser popup is closed only once a decoded image is in hand.
            btnSelectPic.hidePopup();
            // UploadPic opens the wait dialog; it is closed on an IOException, when the pool gives
            // no task, or in onPostExecute.
            
            try {
            	UploadPic(photo);
    		} catch (IOException e) {
    			e.printStackTrace();
    	        Utility.cancelWaitDialog();
    	        return;
    		}
        }
          
    }
    /**
     * Kept between uploads. A crop that finishes while the previous upload is RUNNING is logged as
     * busy, and its image is dropped.
     */
    AsyncTaskUploadPic taskUploadPic=null;
    void UploadPic(Bitmap photodata) throws IOException{
    	if(taskUploadPic==null || !taskUploadPic.getStatus().equals( AsyncTask.Status.RUNNING)){
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        if(baos==null){return ;}
	        // PNG is lossless, so the quality value 100 is ignored and the whole bitmap is
	        // encoded.
	        photodata.compress(Bitmap.CompressFormat.PNG, 100, baos);
	        baos.close();
	        byte[] buffer = baos.toByteArray();
	        // Base64.DEFAULT wraps lines in the encoded text sent as the request body.
	        String photo = Base64.encodeToString(buffer, 0, buffer.length, Base64.DEFAULT);
	        RequestPacket request = new RequestPacket();
	        request.action = getString(R.string.action_imgupload);
	        request.body = photo;
	        // The session id comes from the stored ticket, so a ticket must exist before any
	        // upload.
	        request.sessionId = Utility.getTicket(this).SessionId;
	        // When the pool returns null, the wait dialog opened here is dismissed and nothing is
	        // sent.
	        taskUploadPic = (AsyncTaskUploadPic)AsyncTaskPool.addTask(new AsyncTaskUploadPic());
	        Utility.showWaitDialog(this,R.string.alert_wait,taskUploadPic);
	        if(taskUploadPic==null){
	            Utility.cancelWaitDialog();
	            return;
	        }
	        // execute passes the packet to doInBackground as args[0].
	        taskUploadPic.execute(request);
    	}
    	else Utility.println("taskUploadPic is busy");
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
        case R.id.btnBack:
        // Back and submit act the same: each returns the current imgurls, edits included, under
        // result code 5.
        case R.id.btnSubmit:
            Intent intent = new Intent();
            intent.putExtra("imgurls", imgurls);
            setResult(5,intent);
            finish();
            break;
        case R.id.btnAdd://添加图片
        	btnSelectPic.showContextMenu();
			break;
        }

    }
	private void doPickPhotoFromGallery() {
		//选择相册
        Intent intent = new Intent();
        intent.setType("image/*");
        // Any picker may answer ACTION_GET_CONTENT with a content Uri, which comes back under
        // PHOTO_WITH_DATA.
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, PHOTO_WITH_DATA);	
	}

	/**
	 * 拍照获取图片
	 */
	private void doTakePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED)) {
            // 指定存放路径
            Uri imageUri = Uri.fromFile(new File(Environment
                    .getExternalStorageDirectory(), "image.jpg"));
            // The local imageUri shadows the field, which is left for startPhotoZoom to set.
            // onActivityResult rebuilds the same image.jpg path.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            startActivityForResult(intent, PHOTO_WITH_CAMERA);
        }else{
            Toast.makeText(this, "没有储存卡", Toast.LENGTH_SHORT).show();
        }
	}  
    /**
     * Sends one RequestPacket off the UI thread, then applies the reply on the UI thread; failure
     * and success both travel in one ResponsePacket.
     */
    class AsyncTaskUploadPic extends AsyncTask<RequestPacket, Void, ResponsePacket> {

        @Override
        protected ResponsePacket doInBackground(RequestPacket... args) {
        	RequestPacket request=args[0];
            final ResponsePacket response = new ResponsePacket();
            TransServer server = new TransServer(Utility.getHttpServerHost(ManagerPic.this));
            // The handler fills the final response object, and whatever it has set when request
            // returns is what onPostExecute gets.
            server.request(request, new ResponseHandler() {
                @Override
                public void onError(Object source, RequestPacket request, Exception e) {
                    response.Error = new ResponseError();
                    // Only the exact class ServerException counts as a server error, so any other
                    // exception, subclasses included, is reported as a network error. Code holds
                    // the string resource id of the message.
                    if (e.getClass().equals(ServerException.class)) {
                        response.Error.Code = R.string.error_ServerErr;
                        response.Error.Message = ManagerPic.this.getString(R.string.error_ServerErr);
                    } else {
                        response.Error.Code = R.string.error_NetWorkErr;
                        response.Error.Message = ManagerPic.this.getString(R.string.error_NetWorkErr);

                    }
                }

                @Override
                public void onReceive(Object source, RequestPacket request, String responseHtml, String sessionId) {
                    // A body that parseJson reads as an error wins. Only when it gives null are
                    // the raw text and the session id kept for onPostExecute.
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
            Object obj;
            if (response.Error != null) {
                Utility.showToast(ManagerPic.this, response.Error.Message, Toast.LENGTH_LONG);
            } else {
            	
                JSONParser parser = new JSONParser();
                try {
                    obj = parser.parse(response.ResponseHTML);
                    JSONObject jsonObject = (JSONObject) obj;
                    // code is compared as text with the success string resource, so a numeric JSON
                    // code matches through toString.
                    if (jsonObject.get("code").toString().equals(ManagerPic.this.getString(R.string.Response_Code_Success))) {
                    	String picPath="";
                    	if(jsonObject.get("data")!=null)
                    		picPath=jsonObject.get("data").toString();
                    	if(picPath.length()>0) {
	                    	Utility.println("picPath:"+picPath);
		                	// The new path is appended with a comma: "a.png" plus "b.png" gives
		                	// "a.png,b.png", while a null or empty string gives just "b.png".
		                	if(imgurls!=null && imgurls.length()>0) imgurls+=","+picPath;
		                	else imgurls=picPath;
		                	BindPic();
                    	}
                    } else {
                    	// On any other code, the code goes to gotoError and the msg field is shown
                    	// as a toast.
                    	Utility.gotoError(ManagerPic.this, jsonObject.get("code").toString());    
                        Utility.showToast(ManagerPic.this, jsonObject.get("msg").toString(),
                                Toast.LENGTH_LONG);	                    
                    }
                } catch (ParseException e) {
                    Utility.showToast(ManagerPic.this, R.string.error_ServerErr, Toast.LENGTH_LONG);
                    e.printStackTrace();
                }
            }
            // Reached after the error, success and parse-failure branches alike, so the wait
            // dialog closes and the pool releases the task in each of them.
            Utility.cancelWaitDialog();
            AsyncTaskPool.finishTask(this);
        }
        @Override
        protected void onCancelled() {
            // A cancelled AsyncTask gets this call instead of onPostExecute, so nothing is
            // appended to imgurls.
            super.onCancelled();
            Utility.println("AsyncTaskNews Canceled");
        }
    }
    /**
     * 管理图片的Adapter
     */
    public class ImageAdapter extends BaseAdapter {

        BitmapDrawable iconReaded = null;
        BitmapDrawable iconNew = null;
        private int currentPosition = 0;
        private LayoutInflater inflater = getLayoutInflater();
        
        private ArrayList<ImagesEntity> list;

        public ImageAdapter(ArrayList<ImagesEntity> list) {
        	this.list=list;

        }

        public int getCurrentPosition() {
            return currentPosition;
        }

        public void setCurrentPosition(int currentPosition) {
            this.currentPosition = currentPosition;
        }

        @Override
        public int getCount() {
            // A null list, as in the placeholder adapter, counts as zero rows.
            return list == null ? 0 : list.size();
        }

        @Override
        public Object getItem(int position) {
            return position < list.size() ? list.get(position):null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        public void reload(ArrayList<ImagesEntity> list){
        	this.list=list;
        }
        public void addItem(ImagesEntity item) {
            list.add(item);
        }
        public void removeItem(int position) {
            list.remove(position);
        }
        public ArrayList<ImagesEntity> getAllItem(){
        	return list;
        }
        public void clear() {
        	list.clear();
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            final ViewHolder holder;
            final ImagesEntity item = list.get(position);
            if (view == null) {
                view = inflater.inflate(R.layout.managerpic_item,null);
                holder = new ViewHolder();
                holder.imgPic = (MaskImage) view.findViewById(R.id.imgPic);
                holder.ivDel=(ImageView)view.findViewById(R.id.ivDel);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // URL and delete listener are set on every bind, because a recycled row may have shown
            // another item before.
            holder.imgPic.setUrl(item.imgUrl);
            holder.imgPic.autoDownload();
            holder.ivDel.setOnClickListener(new OnClickListener(){
    			@Override
    			public void onClick(View v) {
    				// 去掉当前图片后重建逗号分割的网址串
    				String newImageUrl="";
    				// Drops every entry that occurs inside the item's full URL, so all copies of
    				// that path go. From "a.png,b.png" with an item ending in b.png, only "a.png,"
    				// is kept, and the trailing comma is cut below.
    				for(String s : imgurls.split(",")){
    					Utility.println("imgurls_onclick:"+imgurls+"  item.imgUrl:"+item.imgUrl+" item.imgUrl.indexOf(s):"+item.imgUrl.indexOf(s));
    	    			if(s!=null && s.length()>0 && item.imgUrl.indexOf(s)<0 ) {
    	    				newImageUrl+=s+",";
    	    				
    	    			}
    	    		}
    				// An empty result becomes "" rather than null, and BindPic then shows no rows.
    				if(newImageUrl.length()>0) imgurls=newImageUrl.substring(0, newImageUrl.length()-1);
    				else imgurls="";
    				BindPic();
    			}
            });
            return view;
        }
        private class ViewHolder
        {
            MaskImage imgPic;        
            ImageView ivDel;
        }
    }
    
    public class PopupAdapter extends BaseAdapter
    {

        private int resource;
        private int selection;
        private List<Menu> list;

        public PopupAdapter(Context context, int resource, List<Menu> objects) {
            initParams(resource, objects);
        }

        private void initParams(int resource, List<Menu> objects){
            this.resource = resource;
            // selection starts at -1, meaning no row pressed, until setPressPostion stores the row
            // tapped in BindView.
            selection=-1;
            this.list = objects;
        }

        @Override
        public Object getItem(int position) {
            return position < list.size() ? list.get(position) : null;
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

            final Menu s = (Menu) getItem(position);
            ViewHolder holder;
            if(convertView == null){
                convertView = LayoutInflater.from(ManagerPic.this).inflate(resource, null);
                holder = new ViewHolder();
                holder.tv = (TextView) convertView.findViewById(R.id.tv);
                holder.layout_line = (LinearLayout) convertView.findViewById(R.id.layout_line);
                convertView.setTag(holder);
            }
            else{
                holder = (ViewHolder) convertView.getTag();
            }
            holder.tv.setText(s.name);

            // Only the cancel row shows the separator layout.
            if(s.id.equals("cancel")){
                holder.layout_line.setVisibility(View.VISIBLE);
            } else {
                holder.layout_line.setVisibility(View.GONE);
            }
            return convertView;
        }

        public void setPressPostion(int position){
            selection=position;
        }

        class ViewHolder{
            TextView tv;
            LinearLayout layout_line;
        }
    }
}
