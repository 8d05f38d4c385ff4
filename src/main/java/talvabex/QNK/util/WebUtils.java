/*
 * Fetches a URL into memory or onto disk with GET, and asks a server for a body's length with
 * HEAD. Every request goes through open, so each one gets the same connect and read timeouts. The
 * file download is built on the byte download, so a failed fetch returns before the target file is
 * ever opened and never creates or truncates it.
 */
package talvabex.QNK.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP GET helpers for pictures and update packages.
 */
public class WebUtils {
    /**
     * Milliseconds, used for both the connect and the read timeout. 30 * 1000 is thirty seconds
     * for each phase, not for the whole transfer.
     */
    static final int TIMEOUT = 30 * 1000;

    static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        return conn;
    }

    /** The body of url, or null when it can't be fetched. */
    public static byte[] Download(String url) {
        try {
            HttpURLConnection conn = open(url);
            // getInputStream sends the request. An error status from the server surfaces here as
            // an IOException, so it ends in the null result below like any network failure.
            try (InputStream input = conn.getInputStream()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                FileUtils.copy(input, output);
                return output.toByteArray();
            }
        } catch (IOException e) {
            Utility.printStackTrace(e);
            return null;
        }
    }

    /** Saves the body of url to file; false when it can't be fetched or written. */
    public static boolean Download(String url, String file) {
        byte[] data = Download(url);
        if (data == null) {
            return false;
        }
        File target = new File(file);
        // A bare file name has no parent directory, so mkdirs is only tried when the path names
        // one.
        if (target.getParentFile() != null) {
            target.getParentFile().mkdirs();
        }
        try (OutputStream output = new FileOutputStream(target)) {
            output.write(data);
            return true;
        } catch (IOException e) {
            Utility.printStackTrace(e);
            return false;
        }
    }

    /** The Content-Length the server gives for url, or -1 when it is unknown. */
    public static long requestContentLength(String url) {
        try {
            HttpURLConnection conn = open(url);
            // HEAD asks for the headers alone, so no body is read. A server that sends no
            // Content-Length also gives -1.
            conn.setRequestMethod("HEAD");
            return conn.getContentLengthLong();
        } catch (IOException e) {
            Utility.printStackTrace(e);
            return -1;
        }
    }
}
