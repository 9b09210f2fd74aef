package com.cysavan.color;

import android.content.pm.PackageManager;

import com.alibaba.fastjson.JSON;
import com.cysavan.color.c.JsonCallback;
import com.cysavan.color.data.OauthModel;
import com.cysavan.color.net.ContentFetcher;

import java.io.InputStream;
import java.net.URL;

import org.and.lib.aquery.AndQuery;
import org.json.JSONObject;

/**
 * Requests to the content server.
 */
public class ApiClient {

    /**
     * Blocking GET of the config named by the manifest's config_url setting. On success the
     * config is stored, oauthReady is set and the theme list is fetched. Returns the config, or
     * null on failure.
     */
    public static Object fetchOauthModel() {
        CysavanApp app = CysavanApp.getInstance();
        try {
            String url = app.getPackageManager().getApplicationInfo(app.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("config_url");
            InputStream in = new URL(url).openStream();
            OauthModel model = JSON.parseObject(in, OauthModel.class);
            in.close();
            CysavanApp.oauthModel = model;
            CysavanApp.oauthReady = true;
            ContentFetcher.fetchThemeList(app, model.getApis().getMood_list());
            return model;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void getThemeList(AndQuery aq, String url, JsonCallback callback) {
        aq.ajax(url, JSONObject.class, callback);
    }
}
