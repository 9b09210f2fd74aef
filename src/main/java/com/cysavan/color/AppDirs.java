package com.cysavan.color;

import android.os.Environment;

import java.io.File;

/**
 * The app's folders and files under the external storage folder. Folder names end with the
 * separator, so callers append a file name directly.
 */
public class AppDirs {
    public static final String ROOT_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
            + "ColorVideo";
    public static final String ROOT_DIR_WITH_SEP = ROOT_DIR + File.separator;
    // tracker model files
    public static final String XML_DIR = ROOT_DIR_WITH_SEP + "xml" + File.separator;
    // effects unzip into EFFECT_IMG_DIR + id and are read from there
    public static final String EFFECT_IMG_DIR = ROOT_DIR_WITH_SEP + "effect" + File.separator;
    public static final String MUSIC_DIR = ROOT_DIR_WITH_SEP + "music" + File.separator;
    public static final String RECORD_VIDEO_PATH = ROOT_DIR_WITH_SEP + "record.mp4";
    public static final String COMPOSE_VIDEO_PATH = ROOT_DIR_WITH_SEP + "compose.mp4";
    // saved videos
    public static final String RELEASE_DIR = ROOT_DIR_WITH_SEP + "video" + File.separator;
    public static final String THUMBNAIL_DIR = ROOT_DIR_WITH_SEP + "thumbnail" + File.separator;
}
