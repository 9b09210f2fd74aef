// Stand-in for the and-lib view query: finds views under a root, binds text, images and clicks, fetches JSON.
package org.and.lib.aquery;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.and.lib.aquery.callback.AjaxStatus;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AndQuery {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final Activity activity;
    private final View root;
    private View view;

    public AndQuery(Context context) {
        this.activity = context instanceof Activity ? (Activity) context : null;
        this.root = null;
    }

    public AndQuery(View root) {
        this.activity = null;
        this.root = root;
    }

    public AndQuery find(int id) {
        if (root != null) {
            view = root.findViewById(id);
        } else if (activity != null) {
            view = activity.findViewById(id);
        }
        return this;
    }

    public View getView() {
        return view;
    }

    public AndQuery clicked(View.OnClickListener listener) {
        if (view != null) {
            view.setOnClickListener(listener);
        }
        return this;
    }

    public AndQuery text(CharSequence text) {
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
        }
        return this;
    }

    /**
     * A file path is decoded at once; an http(s) URL is fetched on its own thread and set on the
     * main thread.
     */
    public AndQuery image(final String url) {
        if (!(view instanceof ImageView) || url == null) {
            return this;
        }
        final ImageView imageView = (ImageView) view;
        if (!url.startsWith("http")) {
            imageView.setImageBitmap(BitmapFactory.decodeFile(url));
            return this;
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    byte[] data = get(url);
                    final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageBitmap(bitmap);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
        return this;
    }

    /**
     * GETs the url on its own thread and hands the body to the callback on the main thread,
     * parsed as an org.json.JSONObject.
     */
    @SuppressWarnings("unchecked")
    public <T> void ajax(final String url, final Class<T> type, final HttpCallback<T> callback) {
        new Thread() {
            @Override
            public void run() {
                int code = -1;
                T result = null;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    code = conn.getResponseCode();
                    if (code == 200) {
                        String body = new String(read(conn.getInputStream()), "UTF-8");
                        result = (T) new JSONObject(body);
                    }
                    conn.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                    code = -1;
                }
                final int status = code;
                final T obj = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (status == 200) {
                            callback.on200Success(url, obj);
                        } else {
                            callback.onNetError(url, new AjaxStatus(status));
                        }
                    }
                });
            }
        }.start();
    }

    private static byte[] get(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            return read(conn.getInputStream());
        } finally {
            conn.disconnect();
        }
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
