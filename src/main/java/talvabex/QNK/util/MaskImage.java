/*
 * Shows a remote image in an ImageView, loaded and cached by Universal Image Loader, then cut to
 * the shape of a mask bitmap. autoDownload needs setUrl first: it builds display options with the
 * mask as placeholder and hands the URL to the loader, whose completion callback scales the bitmap
 * to the mask's width and composites it through the mask. A separate AsyncTask downloads a URL to
 * a cache file, records the path in a map shared by all instances, and reports the result to the
 * OnImageDownloadedListener.
 */
package talvabex.QNK.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import cn.dravovia.qnk.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;


public class MaskImage extends ImageView {
    int mMaskSource = 0;
    private DisplayImageOptions options;
    private OnImageDownloadedListener onImageDownloadedListener;
    /**
     * Static, so shared by every instance; keys are cache file paths, values stay null, and
     * addHistory locks on the map.
     */
    public static Map<String, Object> requestHistorys=new HashMap<String, Object>();
    private AsyncTaskRequest task=null;
    private String url;
    RuntimeException mException;
    /**
     * Each view holds its own listener, so the record of displayed URIs is kept per view.
     */
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

    public MaskImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.MaskImage, 0, 0);
        // A value of 0 means no mask was set.
        mMaskSource = ta.getResourceId(R.styleable.MaskImage_mask, 0);
        ta.recycle();
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setOnImageDownloadedListener(OnImageDownloadedListener listener) {
        onImageDownloadedListener = listener;
    }

    public OnImageDownloadedListener getOnImageDownloadedListener() {
        return onImageDownloadedListener;
    }

    public synchronized void autoDownload() {
        // The placeholder for loading, an empty URI and failure is the mask resource when one is
        // set, else bg_img.
        int d = R.drawable.bg_img;
        if (mMaskSource > 0) {
            d = mMaskSource;
        }
        // Options are rebuilt on each call, with memory and disk caching on, EXIF orientation
        // applied and corners rounded with radius 20.
        options = new DisplayImageOptions.Builder().showImageOnLoading(d).
                showImageForEmptyUri(d ).showImageOnFail(d ).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true).displayer(new RoundedBitmapDisplayer(20))
                .build();
        // Loading runs asynchronously; the result arrives in animateFirstListener, which replaces
        // the displayed bitmap with the masked version.
        ImageLoader.getInstance().displayImage(getUrl(),  this, options, animateFirstListener);
    }

    private class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                MaskImage imageView = (MaskImage) view;
                // Each URI fades in over 500 ms only the first time it loads into this view; later
                // loads appear at once.
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
                Bitmap mask;
                // Without a mask attribute, bg_mark serves as the mask, while the placeholder
                // stays bg_img.
                if (mMaskSource != 0) {
                    mask = BitmapFactory.decodeResource(getResources(), mMaskSource);
                } else {
                    mask = BitmapFactory.decodeResource(getResources(), R.drawable.bg_mark);
                }
                Bitmap res;
                // The image is scaled by mask width over image width to fit it to the mask. An
                // image 200 wide with a mask 400 wide is scaled by 2.0, one 800 wide by 0.5.
                if(loadedImage.getWidth() < mask.getWidth()){
                    res = big(loadedImage,mask.getWidth()/Float.parseFloat(String.valueOf(loadedImage.getWidth())));
                }else{
                    res = small(loadedImage,mask.getWidth()/Float.parseFloat(String.valueOf(loadedImage.getWidth())));
                }
                // The output is exactly mask-sized, so any part of the scaled image past the
                // mask's edges is cut off.
                Bitmap result = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas mCanvas = new Canvas(result);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                // DST_IN keeps the already drawn pixels only where the mask is opaque, weighted by
                // its alpha; this needs the image drawn first without paint and the mask drawn
                // over it.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                mCanvas.drawBitmap(res, 0, 0, null);
                mCanvas.drawBitmap(mask, 0, 0, paint);
                paint.setXfermode(null);
                setImageBitmap(result);
                // CENTER shows the result at its own size with no further scaling.
                setScaleType(ImageView.ScaleType.CENTER);
            }
        }
    }

    /**
     * Scales both axes by the same factor with filtering; small does the same, and the caller
     * picks one by whether the image is narrower than the mask.
     */
    public static Bitmap big(Bitmap bitmap,Float scale){
        Matrix matrix = new Matrix();
        matrix.postScale(scale,scale);
        Bitmap resizeBmp = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);
        return resizeBmp;
    }

    public static Bitmap small(Bitmap bitmap,Float scale){
        Matrix matrix = new Matrix();
        matrix.postScale(scale,scale);
        Bitmap resizeBmp = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);
        return resizeBmp;
    }


    public void setImageSrc(String str){}

    private void addHistory(String cacheFile){
        synchronized (requestHistorys) {
            // Only the first request for a path adds an entry; repeats leave the map unchanged.
            if(!requestHistorys.containsKey(cacheFile)){
                requestHistorys.put(cacheFile, null);
            }
        }
    }


    class AsyncTaskRequest extends AsyncTask<String, Void, String []> {
        @Override
        protected String []  doInBackground(String... args) {
            String[] ss = null;
            String url=args[0];
            String cacheFile=args[1];
            addHistory(cacheFile);
            // An existing cache file is kept when the server's length matches its size, or when
            // the length is unknown (negative); either way null is returned and nothing is
            // reported.
            if(FileUtils.isFileExist(cacheFile)){
                long remoteFileLen=WebUtils.requestContentLength(url);
                if(remoteFileLen < 0){
                    return ss;
                }
                File file=new File(cacheFile);
                long localFileLen=file.length();
                if(remoteFileLen==localFileLen){
                    return ss;
                }
            }
            Utility.println("AutoImageView begin download image:" + url);
            // Success returns the URL and the path; a failed download returns null.
            if (WebUtils.Download(url, cacheFile)) {
                ss = new String[2];
                ss[0] = url;
                ss[1] = cacheFile;
            }
            return ss;
        }

        @Override
        protected void onPostExecute(String [] response) {
            if(response!=null){
                final String url=response[0];
                String cacheFile=response[1];
                Utility.println("AutoImageView finish download image:" + url +", save as "+cacheFile);
                boolean showed=false;
                // showed is true only when the view still holds this URL, since setUrl may have
                // changed it during the download.
                if(url.equals(getUrl())){
                    showed=true;
                }
                if(onImageDownloadedListener!=null){
                    onImageDownloadedListener.OnImageDownloaded(url, cacheFile, showed);
                }
            }
        }
        @Override
        protected void onCancelled() {
            super.onCancelled();
            Utility.println("AsyncTaskLogin Canceled");
        }
    }

}
