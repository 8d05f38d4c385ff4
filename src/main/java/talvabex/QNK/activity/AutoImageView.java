/*
 * ImageView that shows a picture from an http URL and caches it as a file under
 * Utility.PIC_CACHE_DIR, named by FileUtils.getFileName(url). autoDownload shows a cached file at
 * once. Unless that cache path is already in the static requestHistorys, it starts an
 * AsyncTaskRequest. The task downloads when the file is missing or its length differs from the
 * remote Content-Length. onPostExecute shows the result only if the view's url has not changed,
 * then tells the listener.
 */
package talvabex.QNK.activity;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import talvabex.QNK.util.FileUtils;
import talvabex.QNK.util.OnImageDownloadedListener;
import talvabex.QNK.util.Utility;
import talvabex.QNK.util.WebUtils;

public class AutoImageView extends ImageView
{
	// 保存请求过直显示的历史图片
	public static Map<String, Object> requestHistorys = Collections.synchronizedMap(new HashMap<String, Object>());
	private String url;
	private AsyncTaskRequest task = null;
	private OnImageDownloadedListener onImageDownloadedListener;
	
	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}
	
	public void setOnImageDownloadedListener(OnImageDownloadedListener listener)
	{
		onImageDownloadedListener = listener;
	}
	
	public OnImageDownloadedListener getOnImageDownloadedListener()
	{
		return onImageDownloadedListener;
	}

	public AutoImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	
	/**
	 * 自动异步请求图片数据，并发送提醒信息
	 * 请求后保存至文件
	 * 
	 * 如果当前请求时，对于文件名已有保存数据
	 * 执行setImageSrc操作
	 */
	public synchronized void autoDownload()
	{
		// Cancels a still-running earlier request so that only the latest call per view keeps
		// downloading.
		if(task != null && task.getStatus().equals(AsyncTask.Status.RUNNING))
		{
			task.cancel(true);
		}
		task = new AsyncTaskRequest();
		if( url != null && url.toLowerCase().startsWith("http://") )
		{
			if( !FileUtils.isFileExist(Utility.PIC_CACHE_DIR) )
			{
				File dir = new File(Utility.PIC_CACHE_DIR);
				if( !dir.exists())
					dir.mkdirs();
			}
			
			String cacheFile = Utility.PIC_CACHE_DIR + FileUtils.getFileName(url);
			// An existing file is shown right away; it is fetched again only if its path has not
			// been requested before in this process.
			if( FileUtils.isFileExist(cacheFile))
			{
				setImageSrc(cacheFile);
				if(requestHistorys.containsKey(cacheFile))
				{
					return;
				}
			}
			
			//需要请求网络图片
			task = new AsyncTaskRequest();
			task.execute(url, cacheFile);
			
		}
	}
	
	public void setImageSrc(String src)
	{
		setImageDrawable(BitmapDrawable.createFromPath(src));
	}
	
	private void addHistory(String filePath)
	{
		// Locking the map makes the containsKey and put pair atomic across concurrent tasks.
		synchronized (requestHistorys)
		{
			if( !requestHistorys.containsKey(filePath) )
			{
				requestHistorys.put(filePath, null);
			}
		}
	}
	
	/**
	 * 异步下载网络图片
	 *
	 */
	class AsyncTaskRequest extends AsyncTask<String, Void, String[]>
	{
		@Override
		protected String[] doInBackground(String... args)
		{
			String[] result = null;
			//检测是否需要重新下载，检测规则：文件长度对比
			//不需要，设置图片，加入清单，退出
			//需要，下载，加入清单，返回，设置图片，退出
			String url = args[0];
			final String cacheFile = args[1];
			//不允许重复请求一个图片，但可以通过删除文件和修改缓存信息，重新启动任务。
			addHistory(cacheFile);
			
			if( FileUtils.isFileExist(cacheFile))
			{
				long remoteFileLen = WebUtils.requestContentLength(url);
				// A negative length means the size is unknown, so the cached copy is kept and null
				// is returned, making onPostExecute do nothing.
				if( remoteFileLen < 0 )
				{
					return result;
				}
				File file = new File(cacheFile);
				long localFileLen = file.length();
				// Equal lengths, e.g. 20480 and 20480 bytes, count as up to date and nothing is
				// downloaded.
				if( remoteFileLen == localFileLen )
				{
					return result;
				}
			}
			
			Utility.println("AutoImageView begin download image:" + url);
			if( WebUtils.Download(url, cacheFile) )
			{
				result = new String[]{url, cacheFile};
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(String[] response)
		{
			if( response != null )
			{
				String url = response[0];
				String cacheFile = response[1];
				Utility.println("AutoImageView finish download image:" + url + ", save as " +cacheFile);
				boolean showed = false;
				
				//如果是当前图片，显示
				if(url.equals(getUrl()))
				{
					setImageSrc(cacheFile);
					showed = true;
				}
				
				//如果有监听，发送
				if(onImageDownloadedListener != null)
				{
					// showed tells the listener whether this view displayed the downloaded file.
					onImageDownloadedListener.OnImageDownloaded(url, cacheFile, showed);
				}
				
			}
		}
		
		@Override
		protected void onCancelled()
		{
			super.onCancelled();
			Utility.println("AsyncTaskLogin Canceled");
		}
	}
	
}
