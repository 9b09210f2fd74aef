/*
 * After an effect zip downloads, unzips it from the root directory into EFFECT_IMG_DIR plus the
 * task id. It passes itself to ZipExtractCallback so the extract step can reach the task. Download
 * failures are only logged.
 */
package com.cysavan.color.net;

import com.cysavan.color.AppDirs;
import com.cysavan.color.utils.DownloadUtil;
import com.cysavan.color.utils.ZipUtil;

import org.and.lib.util.SystemOut;

class ZipDownloadCallback extends DownloadUtil.Callback {

    final EffectDownloadTask downloadTask;

    ZipDownloadCallback(EffectDownloadTask downloadTask) {
        this.downloadTask = downloadTask;
    }

    @Override
    public void onSuccess(String path) {
        ZipUtil.unzip(AppDirs.ROOT_DIR_WITH_SEP + "effect_" + downloadTask.id + ".zip", AppDirs.EFFECT_IMG_DIR
                + downloadTask.id, new ZipExtractCallback(this));
        SystemOut.print("downLoadZipSuccess");
    }

    @Override
    public void onFailure(String error) {
        SystemOut.print("downLoadZipFail");
    }

}
