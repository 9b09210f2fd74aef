/*
 * Downloads an effect zip named effect_<id>.zip into AppDirs.ROOT_DIR_WITH_SEP. It first checks
 * that both the zip path and the per-id image folder resolve inside their base directories.
 * ZipDownloadCallback then unzips the file and ZipExtractCallback records the id in effectMap.
 */
package com.cysavan.color.net;

import com.cysavan.color.AppDirs;
import com.cysavan.color.utils.DownloadUtil;

import java.io.File;
import java.io.IOException;

/**
 * 下载effect的zip包
 */
public class EffectDownloadTask extends DownloadTask {

    String lastModify;
    /**
     * ZipExtractCallback reads this value to clear the tempCache entry once an "update" finishes.
     */
    String type; // load: not downloaded yet;
                 // update: already downloaded but with a different lastModify

    public EffectDownloadTask(String url, String id, String lastModify, String type) {
        super(url, id);
        this.lastModify = lastModify;
        this.type = type;
    }

    @Override
    public void run() {
        if (!isInsideDir(AppDirs.ROOT_DIR_WITH_SEP, "effect_" + id + ".zip")
                || !isInsideDir(AppDirs.EFFECT_IMG_DIR, String.valueOf(id))) {
            return;
        }
        DownloadUtil.download(url, id, "effect_" + id + ".zip", "id", AppDirs.ROOT_DIR_WITH_SEP, new ZipDownloadCallback(this));
    }

    /**
     * Both paths are made canonical, so ".." segments are resolved, and the target must start with
     * the base plus a separator. For example, base /d/root with name "../x" becomes /d/x and
     * fails. The added separator also stops /d/rootX from matching. An empty dir uses the working
     * directory, and an IOException counts as outside.
     */
    private static boolean isInsideDir(String dir, String name) {
        try {
            File base = (dir == null || dir.length() == 0) ? new File("") : new File(dir);
            File target = (dir == null || dir.length() == 0) ? new File(name) : new File(dir, name);
            String basePath = base.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return target.getCanonicalPath().startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

}
