package com.cysavan.color.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Blocking file download, run on the request queue's thread.
 */
public class DownloadUtil {

    public abstract static class Callback {
        public abstract void onSuccess(String path);

        public abstract void onFailure(String error);
    }

    /**
     * GETs url with paramName=id and saves the body as dir/fileName. The callback gets the saved
     * path, or the error on failure.
     */
    public static void download(String url, String id, String fileName, String paramName, String dir, Callback callback) {
        File file = new File(dir, fileName);
        try {
            new File(dir).mkdirs();
            InputStream in = new URL(url + "?" + paramName + "=" + URLEncoder.encode(id, "UTF-8")).openStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
        } catch (Exception e) {
            file.delete();
            callback.onFailure(String.valueOf(e));
            return;
        }
        callback.onSuccess(file.getAbsolutePath());
    }
}
