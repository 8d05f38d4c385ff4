/*
 * Feeds a ViewPager with one MaskImage per image entry, all built once in the constructor and
 * reused for every page. With more than one image the pager reports a near-endless count and maps
 * each position to an image by modulo, so swiping wraps around. Views are never destroyed:
 * instantiateItem moves the cached view into the pager, detaching it first from any earlier
 * parent.
 */
package talvabex.QNK.util;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dravovia.qnk.R;

import java.util.ArrayList;
import java.util.List;

import talvabex.QNK.entity.ImagesEntity;


public class ImageAdapter extends PagerAdapter {

    private List<ImagesEntity> imageList = new ArrayList();
    private List<MaskImage> listAutoImageView = new ArrayList<>();
    private Context mContext;
    private LayoutInflater mInflater;

    public ImageAdapter(Context context, List<ImagesEntity> listImages) {
        super();
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.imageList = listImages;
        for (ImagesEntity ie : imageList){
            // The layout is inflated without a root, and only its imgView child is kept.
            View view = mInflater.inflate(R.layout.image_item, null);
            MaskImage img = (MaskImage) view.findViewById(R.id.imgView);
            // A no-op listener is installed when none is set, so each image view ends up holding a
            // listener.
            if(img.getOnImageDownloadedListener() == null){
                img.setOnImageDownloadedListener(new OnImageDownloadedListener() {
                    @Override
                    public void OnImageDownloaded(String url, String cacheFilePath, boolean showedImage) {

                    }
                });
            }
            String url = ie.imgUrl;
            // Only http and https URLs start a download; null or other URLs leave the view without
            // one.
            if(url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                img.setUrl(url);
                img.autoDownload();
            }
            listAutoImageView.add(img);
        }
    }

    @Override
    public int getCount() {
        // Zero or one image gives the real count; with two or more, Integer.MAX_VALUE - 1 pages
        // let the user keep swiping.
        return listAutoImageView.size() > 1 ? Integer.MAX_VALUE - 1 : listAutoImageView.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object arg1) {
        return view == arg1;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        try {
            // position % size picks the cached view, e.g. page 7 of 3 images shows image 1; a view
            // can have only one parent, so an attached view is removed before being added at index
            // 0.
            if (listAutoImageView.get(position % listAutoImageView.size()).getParent() == null) {
                ((android.support.v4.view.ViewPager) container).addView(listAutoImageView.get(position
                        % listAutoImageView.size()));
            } else {
                ((ViewGroup) listAutoImageView.get(position % listAutoImageView.size()).getParent())
                        .removeView(listAutoImageView.get(position % listAutoImageView.size()));
                ((android.support.v4.view.ViewPager) container).addView(
                        listAutoImageView.get(position % listAutoImageView.size()), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The view itself is the page key, matching the identity test in isViewFromObject.
        return listAutoImageView.get(position % listAutoImageView.size());
    }

}
