/*
 * Finishes an effect download after extraction. It deletes the zip and any __MACOSX folder, then
 * records id and lastModify in CysavanApp.effectMap, which fetchEffects consults to decide later
 * loads and updates.
 */
package com.cysavan.color.net;

import com.cysavan.color.AppDirs;
import com.cysavan.color.CysavanApp;
import com.cysavan.color.utils.ZipUtil;

import java.io.File;

import org.and.lib.util.FileUtil;

class ZipExtractCallback extends ZipUtil.Callback {

    final ZipDownloadCallback downloadCallback;

    ZipExtractCallback(ZipDownloadCallback downloadCallback) {
        this.downloadCallback = downloadCallback;
    }

    @Override
    public void onSuccess(String destDir) {
        // 删除下载zip包
        FileUtil.deleteFile(AppDirs.ROOT_DIR_WITH_SEP + "effect_" + downloadCallback.downloadTask.id + ".zip");
        // 删除生成的文件夹中的__MACOSX文件夹
        FileUtil.deleteDirectoryAll(AppDirs.EFFECT_IMG_DIR + downloadCallback.downloadTask.id + File.separator + "__MACOSX");
        // 放入actual map
        CysavanApp.effectMap.put(downloadCallback.downloadTask.id, downloadCallback.downloadTask.lastModify);
        // if it's an `update` task, then remove it from tempCache
        if ("update".equals(downloadCallback.downloadTask.type)) {
            // Removing the entry that fetchEffects put in tempCache marks the update done. If
            // extraction fails, both maps stay as they were, so the next theme fetch queues the
            // effect again.
            CysavanApp.tempCache.remove(downloadCallback.downloadTask.id);
        }
    }

    @Override
    public void onFailure(String error) {
    }
}
