/*
 * When a music download succeeds, records the task's id with its lastModify in
 * CysavanApp.musicMap, so a later ThemeListCallback skips that music. Failures change nothing.
 */
package com.cysavan.color.net;

import com.cysavan.color.CysavanApp;
import com.cysavan.color.utils.DownloadUtil;

class MusicDownloadCallback extends DownloadUtil.Callback {

    final MusicDownloadTask musicTask;

    MusicDownloadCallback(MusicDownloadTask musicTask) {
        this.musicTask = musicTask;
    }

    @Override
    public void onSuccess(String path) {
        CysavanApp.musicMap.put(musicTask.id, musicTask.lastModify);
    }

    @Override
    public void onFailure(String error) {
    }
}
