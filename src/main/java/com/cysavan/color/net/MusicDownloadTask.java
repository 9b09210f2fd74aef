/*
 * Downloads one music file into AppDirs.MUSIC_DIR under its own file name. Success is reported to
 * MusicDownloadCallback, which records the id in musicMap.
 */
package com.cysavan.color.net;

import com.cysavan.color.AppDirs;
import com.cysavan.color.utils.DownloadUtil;

import java.io.File;
import java.io.IOException;

public class MusicDownloadTask extends DownloadTask {

    private String fileName;
    private String type;
    String lastModify;

    public MusicDownloadTask(String url, String id, String lastModify, String fileName, String type) {
        super(url, id);
        this.lastModify = lastModify;
        this.type = type;
        this.fileName = fileName;
    }

    @Override
    public void run() {
        // A null fileName skips the containment check and is passed straight to
        // DownloadUtil.download.
        if (fileName != null && !isInsideDir(AppDirs.MUSIC_DIR, fileName)) {
            return;
        }
        DownloadUtil.download(url, id, fileName, "id", AppDirs.MUSIC_DIR, new MusicDownloadCallback(this));
    }

    /**
     * Same test as in EffectDownloadTask. The canonical target must begin with the canonical base
     * plus a separator, and a resolution error returns false, so the download is skipped.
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
