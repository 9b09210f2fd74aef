/*
 * Handles the theme list response. It stores the parsed ThemeResult and the raw JSON in
 * CysavanApp, and on retCode 0 it resets the request queue. It then queues effect downloads for
 * every theme and downloads for default music not yet known.
 */
package com.cysavan.color.net;

import com.alibaba.fastjson.JSON;
import com.cysavan.color.CysavanApp;
import com.cysavan.color.c.JsonCallback;
import com.cysavan.color.data.Music;
import com.cysavan.color.data.Theme;
import com.cysavan.color.data.ThemeResult;

import org.json.JSONObject;

class ThemeListCallback extends JsonCallback {

    private final long startTime;

    ThemeListCallback(long startTime) {
        this.startTime = startTime;
    }

    @Override
    protected void onSuccess(String url, JSONObject json) {
        System.out.println("-----time---getThemeList-onSuccess--"+(System.currentTimeMillis()-startTime));
        CysavanApp.setThemeResult(JSON.parseObject(json.toString(), ThemeResult.class), json.toString());
        // A null result or any nonzero retCode stops here and leaves the request queue untouched.
        if (CysavanApp.getThemeResult() == null || CysavanApp.getThemeResult().retCode != 0) {
            return;
        }
        CysavanApp.requestQueue.reset();
        for (Theme item : CysavanApp.getThemeResult().getItems()) {
            ContentFetcher.fetchEffects(item.getEffect());
        }
        for (Music item : CysavanApp.getThemeResult().getDefaultMusic()) {
            String id = item.getId();
            // Music is fetched only when its id is absent. Unlike effects, a changed lastModify
            // does not trigger a new download.
            if (CysavanApp.musicMap == null || !CysavanApp.musicMap.containsKey(id)) {
                ContentFetcher.fetchMusic(item);
            }
        }
    }

}
