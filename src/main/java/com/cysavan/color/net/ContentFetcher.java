/*
 * Turns a theme list request and effect or music descriptors into download tasks on the shared
 * CysavanApp.requestQueue. fetchThemeList starts the asynchronous theme request. Its
 * ThemeListCallback later calls fetchEffects and fetchMusic for the parsed items. fetchEffects
 * compares each effect's lastModify with CysavanApp.effectMap to choose between a "load" task, an
 * "update" task, or no task.
 */
package com.cysavan.color.net;

import android.content.Context;

import com.cysavan.color.ApiClient;
import com.cysavan.color.CysavanApp;
import com.cysavan.color.data.Effect;
import com.cysavan.color.data.Music;

import java.util.List;

import org.and.lib.aquery.AndQuery;

public class ContentFetcher {

    public static void fetchThemeList(Context context, String url) {
        long startTime = System.currentTimeMillis();
      System.out.println("-----time---getThemeList---"+(System.currentTimeMillis()-startTime));
        if (url == null || "".equals(url)) {
            return;
        }
        AndQuery aq = new AndQuery(context);
        // The same startTime goes to the callback, which prints the time elapsed when the response
        // succeeds.
        ApiClient.getThemeList(aq, url, new ThemeListCallback(startTime));
    }

    public static void fetchEffects(List<Effect> effects) {
        if (effects == null || effects.size() == 0) {
            return;
        }
        String url = CysavanApp.getInstance().getApis().getFetch_effect();
        // With no recorded effects, every effect is queued as "load" and no per-item comparison is
        // made.
        if (CysavanApp.effectMap == null || CysavanApp.effectMap.size() == 0) {
            for (Effect item : effects) {
                String id = item.getId();
                String lastModify = item.getLastModify();
                CysavanApp.requestQueue.add(new EffectDownloadTask(url, id, lastModify, "load"));
            }
        } else {
            for (Effect item : effects) {
                String id = item.getId();
                String lastModify = item.getLastModify();
                // The effect is known but its lastModify changed. For example, if the map holds
                // "a"->"1" and the item is "a" with "2", the new value is parked in tempCache and
                // an "update" task is queued. A matching value queues nothing.
                if (CysavanApp.effectMap.containsKey(id) && !lastModify.equals(CysavanApp.effectMap.get(id))) {
                    CysavanApp.tempCache.put(id, lastModify);
                    CysavanApp.requestQueue.add(new EffectDownloadTask(url, id, lastModify, "update"));
                } else if (!CysavanApp.effectMap.containsKey(id)) {
                    CysavanApp.requestQueue.add(new EffectDownloadTask(url, id, lastModify, "load"));
                }
            }
        }
    }

    public static void fetchEffect(String id, String lastModify) {
        String url = CysavanApp.getInstance().getApis().getFetch_effect();
        CysavanApp.requestQueue.add(new EffectDownloadTask(url, id, lastModify, "load"));
    }

    public static void fetchMusic(Music music) {
        String url = CysavanApp.getInstance().getApis().getFetch_music();
        CysavanApp.requestQueue.add(new MusicDownloadTask(url, music.getId(), music.getLastModify(), music.getFilename(),
                "load"));
    }

}
