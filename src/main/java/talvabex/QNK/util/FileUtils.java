/*
 * All helpers are static except createSDDir and write2SDFromInput, which need an instance. copy is
 * the shared loop under the writing and copying methods.
 */
package talvabex.QNK.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers for the picture cache, downloads and photo copies.
 */
public class FileUtils {

    public static boolean isFileExist(String path) {
        return path != null && new File(path).exists();
    }

    /** The last part of a URL or path, without its query: the name a cached copy is saved under. */
    public static String getFileName(String url) {
        // Example: a/b/c.png?v=2 gives c.png. A name with no slash is returned whole, a trailing
        // slash gives an empty name, and url must not be null.
        String name = url;
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        return name.substring(name.lastIndexOf('/') + 1);
    }

    public static boolean delFile(String path) {
        return new File(path).delete();
    }

    public File createSDDir(String dir) {
        File file = new File(dir);
        // The mkdirs result is ignored, so an existing directory is fine.
        file.mkdirs();
        return file;
    }

    public static File createSDFile(String path) throws IOException {
        File file = new File(path);
        // An existing file is kept, and the output stream opened on it afterwards overwrites its
        // contents.
        file.createNewFile();
        return file;
    }

    /** Writes the stream to path + fileName; null when it can't be written. */
    public File write2SDFromInput(String path, String fileName, InputStream input) {
        try {
            createSDDir(path);
            // path is joined to fileName as text, so it must end with a separator. The input
            // stream is not closed here; the caller owns it.
            File file = createSDFile(path + fileName);
            try (OutputStream output = new FileOutputStream(file)) {
                copy(input, output);
            }
            return file;
        } catch (IOException e) {
            Utility.printStackTrace(e);
            return null;
        }
    }

    public static void copyFile(String from, String to) throws IOException {
        try (InputStream input = new FileInputStream(from); OutputStream output = new FileOutputStream(to)) {
            copy(input, output);
        }
    }

    static void copy(InputStream input, OutputStream output) throws IOException {
        // Copies in 8 KB chunks until read reports the end of the stream.
        byte[] buf = new byte[8 * 1024];
        int len;
        while ((len = input.read(buf)) != -1) {
            output.write(buf, 0, len);
        }
    }
}
