/*
 * Tests the app's content sync. This covers loading the remote config and its theme, effect and
 * music lists, plus queuing and running download tasks that write into AppDirs folders. Each
 * item's lastModify is recorded in CysavanApp's static effectMap and musicMap. CysavanApp's static
 * state and the files under AppDirs.ROOT_DIR carry over between tests, so setUp clears them and
 * tearDown puts back a new RequestQueue. Two tests run the separate content server process. The
 * rest use an in-process HttpServer whose answers come from the bodies map; its hit counter shows
 * whether a task sent any request.
 */
package com.cysavan.color;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alibaba.fastjson.JSON;
import com.cysavan.color.activity.VideoRecordActivity;
import com.cysavan.color.data.Apis;
import com.cysavan.color.data.Effect;
import com.cysavan.color.data.OauthModel;
import com.cysavan.color.net.ContentFetcher;
import com.cysavan.color.net.DownloadTask;
import com.cysavan.color.net.EffectDownloadTask;
import com.cysavan.color.net.MusicDownloadTask;
import com.cysavan.color.net.NetWorkStateService;
import com.cysavan.color.net.RequestQueue;
import com.cysavan.color.utils.ZipUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ContentSyncTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private HttpServer server;
    /**
     * Counts every request the local server gets, so a test can show a download task refused a
     * name before sending anything.
     */
    private final AtomicInteger hits = new AtomicInteger();
    // request path and query to response body; others get 404
    private final Map<String, byte[]> bodies = new HashMap<>();

    @Before
    public void setUp() {
        // Robolectric's MediaPlayer needs media info for each source; every source gets a 1000 ms
        // duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        app = RuntimeEnvironment.getApplication();
        CysavanApp.requestQueue.reset();
        CysavanApp.oauthReady = false;
        CysavanApp.effectMap.clear();
        CysavanApp.musicMap.clear();
        CysavanApp.tempCache.clear();
        // Files left by an earlier test would otherwise pass the file checks below.
        StartTest.deleteAll(new File(AppDirs.ROOT_DIR));
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        // A test may have put in a recording RequestQueue subclass; a new queue keeps it from
        // reaching later tests.
        CysavanApp.requestQueue = new RequestQueue();
    }

    private String startServer() throws Exception {
        // Port 0 on loopback lets the system pick a free port, which the returned base URL
        // carries.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            hits.incrementAndGet();
            // The key is the raw path and query, e.g. /music?id=201. Other requests get 404 with
            // no body, since length -1 means no response body.
            byte[] body = bodies.get(ex.getRequestURI().toString());
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                ex.getResponseBody().write(body);
            }
            ex.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static byte[] zip(String... names) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                // Each entry holds its own name as bytes; only the entry names matter to the
                // tests.
                zip.write(name.getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Copies a directory tree so a test can edit the server's data without changing
     * stubs/server/data. Files.walk lists a directory before its contents, so each folder exists
     * before files are copied into it.
     */
    private static File copyTree(File from, File to) throws Exception {
        try (Stream<Path> paths = Files.walk(from.toPath())) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.toPath().resolve(from.toPath().relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target);
                }
            }
        }
        return to;
    }

    @Test
    public void syncLoadsConfigThemesEffectsAndMusicThenUpdatesAChangedEffect() throws Exception {
        File data = copyTree(new File("stubs/server/data"), tmp.newFolder("data"));
        try (ContentServerProcess content = new ContentServerProcess(data)) {
            // The downloads finish after this call returns, so the test polls until three effects
            // and two musics are recorded.
            CysavanApp.loadOauthConfig();
            StartTest.waitFor(() -> CysavanApp.effectMap.size() == 3 && CysavanApp.musicMap.size() == 2);
            assertTrue(CysavanApp.oauthReady);
            assertEquals(content.base + "/effect", CysavanApp.getInstance().getApis().getFetch_effect());
            assertEquals(2, CysavanApp.getThemeResult().getItems().size());
            assertEquals("20240101", CysavanApp.effectMap.get("101"));
            assertEquals("20240101", CysavanApp.musicMap.get("202"));
            for (String id : new String[] { "101", "102", "103" }) {
                assertTrue(new File(AppDirs.EFFECT_IMG_DIR + id, "effect.json").isFile());
                assertTrue(new File(AppDirs.EFFECT_IMG_DIR + id, "sticker.png").isFile());
                // Each effect zip is deleted once it has been unzipped into EFFECT_IMG_DIR plus
                // its id.
                assertFalse(new File(AppDirs.ROOT_DIR_WITH_SEP + "effect_" + id + ".zip").exists());
            }
            assertTrue(new File(AppDirs.MUSIC_DIR + "201.m4a").length() > 0);
            assertTrue(new File(AppDirs.MUSIC_DIR + "202.m4a").length() > 0);

            // the next sync: effect 101 changed on the server, 102 did not (its local copy is gone)
            File themes = new File(data, "themes.json");
            String json = new String(Files.readAllBytes(themes.toPath()), StandardCharsets.UTF_8);
            // Only the first "20240101" in themes.json changes; the wait below shows it belongs to
            // effect 101.
            Files.write(themes.toPath(), json.replaceFirst("\"20240101\"", "\"20250101\"")
                    .getBytes(StandardCharsets.UTF_8));
            // The deleted sticker shows that 101 is downloaded again. 102 keeps its date, so it is
            // not fetched, and its deleted folder stays gone.
            new File(AppDirs.EFFECT_IMG_DIR + "101", "sticker.png").delete();
            StartTest.deleteAll(new File(AppDirs.EFFECT_IMG_DIR + "102"));
            CysavanApp.loadOauthConfig();
            StartTest.waitFor(() -> "20250101".equals(CysavanApp.effectMap.get("101")));
            assertTrue(new File(AppDirs.EFFECT_IMG_DIR + "101", "sticker.png").isFile());
            // tempCache holds the dates of pending updates and is empty once the update is done.
            assertTrue(CysavanApp.tempCache.isEmpty());
            assertFalse(new File(AppDirs.EFFECT_IMG_DIR + "102").exists());
        }
    }

    @Test
    public void networkServiceLoadsTheConfigWhenTheNetworkComesBack() throws Exception {
        try (ContentServerProcess content = new ContentServerProcess()) {
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Offline first, so only the broadcast below, reporting wifi connected, can load the
            // config.
            StartTest.setOffline(app);
            ServiceController<NetWorkStateService> service = Robolectric.buildService(NetWorkStateService.class)
                    .create();
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            // The service created above reacts to this broadcast by loading the config, which the
            // wait below observes.
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            StartTest.waitFor(() -> CysavanApp.oauthReady);
            assertEquals(content.base + "/themes", CysavanApp.getInstance().getApis().getMood_list());
            service.destroy();
        }
    }

    @Test
    public void mapsSavedWhenTheRecordScreenPausesAreReadAtTheNextStart() {
        CysavanApp.initThemeAndMusic();
        ActivityController<VideoRecordActivity> record = Robolectric.buildActivity(VideoRecordActivity.class)
                .setup();
        CysavanApp.effectMap.put("101", "20240101");
        CysavanApp.musicMap.put("201", "20240102");
        // Pausing the record screen saves both maps. Clearing them and running onCreate again
        // shows that they are read back.
        record.pause();
        CysavanApp.effectMap.clear();
        CysavanApp.musicMap.clear();
        app.onCreate();
        assertEquals("20240101", CysavanApp.effectMap.get("101"));
        assertEquals("20240102", CysavanApp.musicMap.get("201"));
    }

    private static Effect effect(String id, String lastModify) {
        Effect effect = new Effect();
        effect.id = id;
        effect.setLastModify(lastModify);
        return effect;
    }

    /**
     * DownloadTask's fields are read by reflection to render each queued task as "id lastModify
     * type".
     */
    private static String describe(DownloadTask task) {
        return ReflectionHelpers.getField(task, "id") + " " + ReflectionHelpers.getField(task, "lastModify") + " "
                + ReflectionHelpers.getField(task, "type");
    }

    @Test
    public void fetcherLoadsNewEffectsUpdatesChangedOnesAndSkipsTheRest() {
        final List<String> queued = new ArrayList<>();
        // This queue records tasks instead of running them, so only ContentFetcher's choices are
        // checked.
        CysavanApp.requestQueue = new RequestQueue() {
            @Override
            public void add(DownloadTask task) {
                queued.add(describe(task));
            }
        };
        ContentFetcher.fetchEffects(Arrays.asList(effect("101", "a"), effect("102", "b")));
        // With empty maps every effect is a "load" and nothing goes into tempCache.
        assertEquals(Arrays.asList("101 a load", "102 b load"), queued);
        assertTrue(CysavanApp.tempCache.isEmpty());

        queued.clear();
        CysavanApp.effectMap.put("101", "a");
        CysavanApp.effectMap.put("102", "old");
        ContentFetcher.fetchEffects(Arrays.asList(effect("101", "a"), effect("102", "b"), effect("103", "c")));
        // 101's date matches, so it is skipped. 102's date differs, so it is queued as "update"
        // and its new date is held in tempCache. 103 is unknown, so it is a "load".
        assertEquals(Arrays.asList("102 b update", "103 c load"), queued);
        assertEquals("b", CysavanApp.tempCache.get("102"));
    }

    @Test
    public void downloadTasksFetchNothingForNamesOutsideTheirFolders() throws Exception {
        String base = startServer();
        bodies.put("/music?id=201", new byte[] { 1, 2, 3 });
        // "../effect2" and "../music2" share their folder's name as a prefix
        for (String id : new String[] { "/../../x", "../x", "../effect2" }) {
            new EffectDownloadTask(base + "/effect", id, "t", "load").run();
        }
        for (String name : new String[] { "../x.m4a", "../music2/x.m4a" }) {
            new MusicDownloadTask(base + "/music", "201", "t", name, "load").run();
        }
        // No request was sent and neither map gained an entry for the refused names.
        assertEquals(0, hits.get());
        assertTrue(CysavanApp.effectMap.isEmpty());
        assertTrue(CysavanApp.musicMap.isEmpty());

        // A plain file name goes through: one request, the three body bytes written to
        // MUSIC_DIR/201.m4a, and musicMap set to the task's date t.
        new MusicDownloadTask(base + "/music", "201", "t", "201.m4a", "load").run();
        assertEquals(1, hits.get());
        assertEquals(3, new File(AppDirs.MUSIC_DIR + "201.m4a").length());
        assertEquals("t", CysavanApp.musicMap.get("201"));
    }

    @Test
    public void effectZipUnzipsIntoItsFolderAndABadZipOrDownloadChangesNothing() throws Exception {
        String base = startServer();
        // The zip for 105 carries a __MACOSX entry, which the unzip leaves out.
        bodies.put("/effect?id=105", zip("a.txt", "__MACOSX/._a.txt"));
        bodies.put("/effect?id=106", zip("b.txt", "../evil.txt"));
        CysavanApp.tempCache.put("105", "t2");
        CysavanApp.tempCache.put("106", "t2");

        // A good update unzips into its folder, deletes the zip, moves the date into effectMap and
        // clears the tempCache entry.
        new EffectDownloadTask(base + "/effect", "105", "t2", "update").run();
        assertTrue(new File(AppDirs.EFFECT_IMG_DIR + "105/a.txt").isFile());
        assertFalse(new File(AppDirs.EFFECT_IMG_DIR + "105/__MACOSX").exists());
        assertFalse(new File(AppDirs.ROOT_DIR_WITH_SEP + "effect_105.zip").exists());
        assertEquals("t2", CysavanApp.effectMap.get("105"));
        assertNull(CysavanApp.tempCache.get("105"));

        // The entry ../evil.txt makes the unzip fail. Nothing is written outside the folder, the
        // zip is kept, effectMap is not set, and the pending date stays in tempCache.
        new EffectDownloadTask(base + "/effect", "106", "t2", "update").run();
        assertFalse(new File(AppDirs.EFFECT_IMG_DIR + "evil.txt").exists());
        assertTrue(new File(AppDirs.ROOT_DIR_WITH_SEP + "effect_106.zip").exists());
        assertNull(CysavanApp.effectMap.get("106"));
        assertEquals("t2", CysavanApp.tempCache.get("106"));

        // No body is set for 107, so the server answers 404. No zip, folder or map entry is left.
        new EffectDownloadTask(base + "/effect", "107", "t", "load").run();
        assertFalse(new File(AppDirs.ROOT_DIR_WITH_SEP + "effect_107.zip").exists());
        assertFalse(new File(AppDirs.EFFECT_IMG_DIR + "107").exists());
        assertNull(CysavanApp.effectMap.get("107"));
    }

    @Test
    public void zipUtilStopsAtAnEntryInASiblingFolder() throws Exception {
        File zip = tmp.newFile("e.zip");
        Files.write(zip.toPath(), zip("../dest2/x.txt"));
        final String[] result = new String[2];
        // The destination dest and the entry's ../dest2 share a prefix, yet the entry is refused:
        // onSuccess never runs and the error names the entry.
        ZipUtil.unzip(zip.getPath(), tmp.getRoot() + "/dest", new ZipUtil.Callback() {
            @Override
            public void onSuccess(String destDir) {
                result[0] = destDir;
            }

            @Override
            public void onFailure(String error) {
                result[1] = error;
            }
        });
        assertNull(result[0]);
        assertTrue(result[1].contains("../dest2/x.txt"));
        assertFalse(new File(tmp.getRoot(), "dest2/x.txt").exists());
    }

    @Test
    public void apisFallBackToEmptyOnlyForAMissingSection() {
        // The JSON has only a resource and a business section.
        OauthModel model = JSON.parseObject("{\"apis\":{\"resource\":{\"mood_list\":\"m\",\"getShare\":\"s\"},"
                + "\"business\":{\"media_resourcestat\":\"r\"}}}", OauthModel.class);
        Apis apis = model.getApis();
        // Keys missing inside a present section come back null. Each getter checked here whose
        // section is absent returns empty, as does fetch_effect on a model with no apis at all.
        assertEquals("m", apis.getMood_list());
        assertEquals("s", apis.getShare());
        assertNull(apis.getFetch_effect());
        assertEquals("r", apis.getMediaResourcestat());
        assertNull(apis.getMediaSharestat());
        assertEquals("", apis.getSignup());
        assertEquals("", apis.getSearch());
        assertEquals("", apis.getExpire());
        assertEquals("", apis.getGet_message_detail());
        assertEquals("", new OauthModel().getApis().getFetch_effect());
    }
}
