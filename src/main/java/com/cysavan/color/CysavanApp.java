/*
 * Holds the app-wide state in static fields. onCreate fills them from the "app" preferences and
 * from effect.json and music.json under the app root, and each static setter changes a field and
 * saves it back under the same preference key. ApiClient.fetchOauthModel replaces oauthModel and
 * sets oauthReady. setThemeResult stores the theme list that the next onCreate parses again.
 * Static members that touch prefs or instance work only after onCreate has run.
 */
package com.cysavan.color;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.cysavan.color.data.Apis;
import com.cysavan.color.data.Music;
import com.cysavan.color.data.OauthModel;
import com.cysavan.color.data.ThemeResult;
import com.cysavan.color.net.OauthRequestTask;
import com.cysavan.color.net.RequestQueue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.and.lib.util.FileUtil;

/**
 * The application: loads the saved state at start and holds what the screens and the content
 * sync share.
 */
public class CysavanApp extends Application {

    private static CysavanApp instance;
    private static SharedPreferences prefs;

    /**
     * Until the config loads this is a freshly constructed, unfilled model, and getApis returns
     * whatever that holds.
     */
    static OauthModel oauthModel = new OauthModel();
    public static boolean oauthReady;
    private static ThemeResult themeResult;

    // id to lastModify of the effects and music on storage, and of effects being updated
    public static Map<String, String> effectMap;
    public static Map<String, String> musicMap;
    /**
     * Not read from disk, so it starts empty on every run.
     */
    public static Map<String, String> tempCache = new ConcurrentHashMap<String, String>();
    // saved video name to its share url
    public static Map<String, String> videoUrls;
    public static PrefStore prefStore;

    public static int startTimes;
    public static boolean hasMark;
    // thumbnail size in the video library grid
    public static RelativeLayout.LayoutParams videoLayoutParams;
    public static RequestQueue requestQueue = new RequestQueue();

    @Override
    public void onCreate() {
        super.onCreate();
        // instance and prefs are set first because everything below, and every static setter,
        // reads them.
        instance = this;
        prefs = getSharedPreferences("app", MODE_PRIVATE);
        prefStore = new PrefStore();
        startTimes = prefs.getInt("startTimes", 0);
        hasMark = prefs.getBoolean("hasMark", false);
        String json = prefs.getString("themeResult", null);
        // With no saved json this is an empty ThemeResult whose lists are null, which is why
        // getDefaultMusicFiles and MusicListModel check for null.
        themeResult = json != null ? JSON.parseObject(json, ThemeResult.class) : new ThemeResult();
        // A missing or unreadable file makes readFile return null, which gives an empty map.
        effectMap = readJsonMap(readFile(AppDirs.ROOT_DIR_WITH_SEP + "effect.json"));
        musicMap = readJsonMap(readFile(AppDirs.ROOT_DIR_WITH_SEP + "music.json"));
        videoUrls = readJsonMap(prefs.getString("videoUrlMap", null));
        // Three square thumbnails per row: a screen 1080 px wide gives 360 by 360.
        int size = getResources().getDisplayMetrics().widthPixels / 3;
        videoLayoutParams = new RelativeLayout.LayoutParams(size, size);
    }

    public static CysavanApp getInstance() {
        return instance;
    }

    public Apis getApis() {
        return oauthModel.getApis();
    }

    public static OauthModel getOauthModel() {
        return oauthModel;
    }

    /**
     * Loads the config off the main thread; on success the theme list follows.
     */
    public static void loadOauthConfig() {
        new OauthRequestTask().execute();
    }

    /**
     * First run: makes the app folders and puts the end background where the renderer reads it.
     */
    public static void initThemeAndMusic() {
        String[] dirs = { AppDirs.ROOT_DIR, AppDirs.XML_DIR, AppDirs.EFFECT_IMG_DIR, AppDirs.MUSIC_DIR,
                AppDirs.RELEASE_DIR, AppDirs.THUMBNAIL_DIR };
        // mkdirs also makes missing parents, and its result is ignored, so folders that already
        // exist are fine.
        for (String dir : dirs) {
            new File(dir).mkdirs();
        }
        try {
            InputStream in = instance.getResources().openRawResource(R.drawable.video_end_bg);
            // FileOutputStream truncates, so each call overwrites the copy; the resource is
            // streamed in 8 KB chunks until read returns -1.
            OutputStream out = new FileOutputStream(AppDirs.EFFECT_IMG_DIR + "video_end_bg.png");
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            out.close();
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static ThemeResult getThemeResult() {
        return themeResult;
    }

    /**
     * Keeps the theme list and its json, so the next start has it.
     */
    public static void setThemeResult(ThemeResult result, String json) {
        // json must be the text that result was parsed from, because only the json is saved and
        // the next onCreate rebuilds themeResult from it.
        themeResult = result;
        prefs.edit().putString("themeResult", json).apply();
    }

    /**
     * Music id to file name, from the theme list's default music.
     */
    public static Map<String, String> getDefaultMusicFiles() {
        // Empty when the theme list has no default music; when an id repeats, the last file name
        // wins.
        Map<String, String> files = new HashMap<String, String>();
        if (themeResult.getDefaultMusic() != null) {
            for (Music music : themeResult.getDefaultMusic()) {
                files.put(music.getId(), music.getFilename());
            }
        }
        return files;
    }

    public static void setStartTimes(int times) {
        startTimes = times;
        // apply writes the preference in the background; the static field already holds the new
        // value.
        prefs.edit().putInt("startTimes", times).apply();
    }

    public static void setHasMark(boolean mark) {
        hasMark = mark;
        prefs.edit().putBoolean("hasMark", mark).apply();
    }

    public static boolean isStorageMounted() {
        // Read-only storage reports a different state, so this is false then as well.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static void writeJsonMap(Map<String, String> map, String path) {
        try {
            // Overwrites the file with the map as UTF-8 json, the form readJsonMap reads back; a
            // write error is only printed.
            OutputStream out = new FileOutputStream(path);
            out.write(JSON.toJSONString(map).getBytes("UTF-8"));
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static Map<String, String> readJsonMap(String json) {
        // Always a ConcurrentHashMap, empty for null json; a null value in the json would make
        // putAll throw, since ConcurrentHashMap takes no nulls.
        Map<String, String> map = new ConcurrentHashMap<String, String>();
        if (json != null) {
            map.putAll(JSON.parseObject(json, new TypeReference<HashMap<String, String>>() {
            }));
        }
        return map;
    }

    private static String readFile(String path) {
        try {
            return FileUtil.readSdcardFile(path);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Saves objects as json in the app's preferences.
     */
    public static class PrefStore {
        public void saveObject(String key, Object object) {
            // Shares the "app" file with startTimes, hasMark, themeResult and videoUrlMap, so a
            // key equal to one of those overwrites it.
            prefs.edit().putString(key, JSON.toJSONString(object)).apply();
        }
    }
}
