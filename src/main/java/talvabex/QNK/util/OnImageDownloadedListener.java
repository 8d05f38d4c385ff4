/*
 * Implemented by whatever must act once an image's cached file is ready.
 */
package talvabex.QNK.util;

/**
 * Told when an image view has downloaded its URL into the picture cache. showedImage is true when
 * the view still shows that URL.
 */
public interface OnImageDownloadedListener {
    void OnImageDownloaded(String url, String cacheFilePath, boolean showedImage);
}
