/*
 * Fetches resources over HTTP, either as one text string or into a local file under a given
 * directory. download reads the body line by line. downFile removes any existing target, gets a
 * stream from getInputStreamFromURL and hands it to FileUtils to write, turning the outcome into 0
 * or -1. downLoadfile copies the stream itself in 1 KB chunks. The url field is shared by download
 * and getInputStreamFromURL, and each call overwrites it with the URL it was given.
 */
package talvabex.QNK.trans;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import talvabex.QNK.util.FileUtils;
import talvabex.QNK.util.Utility;

//download file from  server.
public class HttpDownloader
{
	private URL url = null;
	public String download(String urlStr)// download text content by given url
	{
		
		// Lines are appended without separators because readLine strips them, so a body of "a\nb"
		// comes back as "ab".
		StringBuffer sb = new StringBuffer();
		String line = null;
		BufferedReader buffer = null;
		try
		{
			url = new URL(urlStr);
			HttpURLConnection urlConn = (HttpURLConnection) url
					.openConnection();
			buffer = new BufferedReader(new InputStreamReader(urlConn
					.getInputStream()));
			while ((line = buffer.readLine()) != null)
			{
				sb.append(line);
			}

		}
		catch (Exception e)
		{
			// Any failure is only printed, whether a malformed URL, a failed cast to
			// HttpURLConnection or a read error; the text read so far, or an empty string, is
			// still returned.
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (buffer != null)
				{
					buffer.close();
				}
			}
			catch (IOException e)
			{

				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	public int downFile(String urlStr, String path, String fileName)// returns 0 on success, -1 on failure
	{
		// Starts as failure, so any path that does not reach the success branch reports -1.
		int jRet = -1;
		Log.i("", "downfile.urlstr=" + urlStr);
		Log.i("", "downfile.path=" + path);
		Log.i("", "downfile.fileName=" + fileName);
		InputStream inputStream = null;
		try
		{
			FileUtils fileUtils = new FileUtils();
			// path and fileName are joined by plain concatenation, e.g. "/sdcard/dl/" + "a.apk",
			// and an existing file at that location is deleted before the new download.
			if (FileUtils.isFileExist(path + fileName))
			{
				FileUtils.delFile(path + fileName);
			}
			// Returns null rather than throwing when the URL is bad or the connection fails.
			inputStream = getInputStreamFromURL(urlStr);
			File resultFile = fileUtils.write2SDFromInput(path, fileName,
					inputStream);
			if (resultFile == null)
			{
				jRet = -1;
			}
			else
			{
				jRet = 0;
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
			jRet = -1;
		}
		finally
		{
			try
			{
				if (inputStream != null)
				{
					inputStream.close();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return jRet;
	}

	public static long getFileLength(URL url) throws Exception// get remote file size
	{
		long length = 0;
		URLConnection con = url.openConnection();
		// getContentLength gives an int, -1 when the server sends no length, and it is widened to
		// long.
		length = con.getContentLength();
		return length;
	}

	public int downLoadfile(Context context, String url, String savePath,
			String filename, String title) throws IOException// download to local file by given url and filename
		{

		Utility.println(url);
		URL myURL = new URL(url);
		URLConnection conn = myURL.openConnection();
		conn.connect();
		InputStream is = conn.getInputStream();
		int fileSize = conn.getContentLength();
		Utility.println("fileSize:" + fileSize);

		// A missing or zero length only shows a long toast; the copy still goes ahead.
		if (fileSize <= 0)
		{
			Utility.showToast(context, "无法得到文件大小", Toast.LENGTH_LONG);
				
			}
		if (is == null)
		{
			throw new RuntimeException("stream is null");
		}

		FileUtils fileUtils = new FileUtils();
		fileUtils.createSDDir(savePath);
		File file1 = FileUtils.createSDFile(savePath + filename);
		FileOutputStream fos = new FileOutputStream(file1);
		byte buf[] = new byte[1024];

		int numread;
		int downLoadFileSize = 0;
		// Copies up to 1024 bytes per read until read returns -1 at end of stream.
		while ((numread = is.read(buf)) != -1)
		{
			fos.write(buf, 0, numread);
			downLoadFileSize = downLoadFileSize + numread;
		}

		try
		{
			is.close();
			fos.close();
		}
		catch (Exception ex)
		{
			Log.e("tag", "error: " + ex.getMessage(), ex);
		}

		return 1;
	}
	
	public InputStream getInputStreamFromURL(String urlStr)// get InputStream by given url
	{
		HttpURLConnection urlConn = null;
		InputStream inputStream = null;
		try
		{
			url = new URL(urlStr);
			urlConn = (HttpURLConnection) url.openConnection();

			// Exceptions are printed and swallowed, so callers receive null on any failure and
			// must check for it.
			inputStream = urlConn.getInputStream();
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return inputStream;
	}

}
