package com.cysavan.color.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Blocking file download, run on the request queue's thread.
 */
public class DownloadUtil {

    public abstract static class Callback {
        public abstract void onSuccess(String r);

        public abstract void onFailure(String r);
    }

    /**
     * GETs url with paramName=id and saves the body as dir/fileName. The callback gets the saved
     * path, or the error on failure.
     */
    public static void download(String url, String id, String fileName, String paramName, String dir, Callback callback) {
        File file = new File(dir, fileName);
        HttpURLConnection conn = null;
        try {
            new File(dir).mkdirs();
            String full = url + (url.contains("?") ? "&" : "?") + paramName + "=" + URLEncoder.encode(id, "UTF-8");
            conn = (HttpURLConnection) new URL(full).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                callback.onFailure("HTTP " + conn.getResponseCode());
                return;
            }
            InputStream in = conn.getInputStream();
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
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        callback.onSuccess(file.getAbsolutePath());
    }
}
