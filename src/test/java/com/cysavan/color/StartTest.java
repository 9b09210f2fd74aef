/*
 * Robolectric tests of the app's two launch screens. Each test starts from a clean slate: setUp
 * clears the static config and cache state in CysavanApp, deletes the app's root folder and
 * reports storage as mounted. The online tests run inside a ContentServerProcess. They use waitFor
 * to spin the main looper until config loading sets oauthReady, then check the folders, the API
 * address and where the screen goes next. Other tests use setOffline or unmounted storage to check
 * the error toasts, the network service and the ignored tap.
 */
package com.cysavan.color;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.cysavan.color.activity.Splash360;
import com.cysavan.color.activity.SplashActivity;
import com.cysavan.color.activity.VideoRecordActivity;
import com.cysavan.color.net.NetWorkStateService;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Application app;

    @Before
    public void setUp() {
        // Every media source is reported as 1000 ms long with no preparation delay, so any player
        // the screens create can prepare without real files.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        app = RuntimeEnvironment.getApplication();
        // These are statics and outlive a test, so they are reset here; a leftover true oauthReady
        // would let waitFor pass before this test's own config has loaded.
        CysavanApp.oauthReady = false;
        CysavanApp.effectMap.clear();
        CysavanApp.musicMap.clear();
        CysavanApp.tempCache.clear();
        // AppDirs is fixed at its first load, so its folders outlive a test
        deleteAll(new File(AppDirs.ROOT_DIR));
        // Mounted storage is the default; the no-storage test overrides it after setUp has run.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Deletes depth-first, because a directory can only be deleted once it is empty. listFiles
     * returns null for a plain file or a missing path, which ends the recursion, so a root that
     * does not exist is a no-op.
     */
    static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }

    /**
     * Polls up to 200 times with 50 ms sleeps, about 10 s in all. Each round also idles the main
     * looper so callbacks posted by background work can run. The final assert fails the test if
     * the condition never became true.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Reports the active network as a disconnected Wi-Fi connection, so the app's connectivity
     * check sees no network.
     */
    static void setOffline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
    }

    /**
     * Resolves the manifest's launcher intent and checks that it points at SplashActivity. setup()
     * then runs create, start and resume with that intent.
     */
    private Activity launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
    }

    @Test
    public void splashMakesFoldersLoadsConfigAndOpensRecordOnLogoTap() throws Exception {
        // setUp deleted the root folder, so this folder can only exist afterwards if the splash
        // made it.
        assertFalse(new File(AppDirs.XML_DIR).exists());
        try (ContentServerProcess server = new ContentServerProcess()) {
            Activity splash = launch();
            assertTrue(new File(AppDirs.XML_DIR).isDirectory());
            assertTrue(new File(AppDirs.EFFECT_IMG_DIR + "video_end_bg.png").isFile());
            waitFor(() -> CysavanApp.oauthReady);
            // The address comes from the test server's base URL, which proves the config was
            // loaded from that server.
            assertEquals(server.base + "/themes", CysavanApp.getInstance().getApis().getMood_list());
            assertNull(ShadowToast.getLatestToast());
            // On the online path no toast is shown and no network-watching service is started.
            assertNull(shadowOf(app).getNextStartedService());

            // The logo tap opens the record screen and finishes the splash so it does not stay on
            // the back stack.
            splash.findViewById(R.id.splash_next).performClick();
            assertEquals(VideoRecordActivity.class.getName(),
                    shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
            assertTrue(splash.isFinishing());
        }
    }

    @Test
    public void splashOfflineToastsAndWatchesTheNetwork() {
        setOffline(app);
        launch();
        assertTrue(ShadowToast.showedToast("无网络连接！"));
        assertFalse(ShadowToast.showedToast("请插入SD卡！"));
        // Offline, the splash starts NetWorkStateService in addition to showing the network toast,
        // and it does not show the storage toast.
        assertEquals(NetWorkStateService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void splashWithoutStorageToastsAndIgnoresTheTap() {
        // Overrides the mounted state that setUp set.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Activity splash = launch();
        assertTrue(ShadowToast.showedToast("请插入SD卡！"));
        splash.findViewById(R.id.splash_next).performClick();
        // Without storage the tap starts nothing and the splash keeps running.
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void splash360MakesFoldersLoadsConfigAndOpensRecordAfterDelay() throws Exception {
        try (ContentServerProcess server = new ContentServerProcess()) {
            Activity splash = Robolectric.buildActivity(Splash360.class).setup().get();
            assertTrue(new File(AppDirs.XML_DIR).isDirectory());
            waitFor(() -> CysavanApp.oauthReady);
            // Looper time is simulated: after 1400 ms nothing has started, and 100 ms more starts
            // the record screen, so the delayed navigation is due after more than 1400 and at most
            // 1500 ms.
            ShadowLooper.idleMainLooper(1400, TimeUnit.MILLISECONDS);
            assertNull(shadowOf(splash).getNextStartedActivity());
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            assertEquals(VideoRecordActivity.class.getName(),
                    shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
            assertTrue(splash.isFinishing());
        }
    }
}
