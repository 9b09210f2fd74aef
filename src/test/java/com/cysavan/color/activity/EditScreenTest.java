/*
 * Robolectric tests of the edit screen: effect and music choice, composing and sharing the result,
 * and mixing audio into a video with VideoUtils.mixAndExport. setUp resets the shared statics,
 * deletes the root folder, re-runs initThemeAndMusic and copies the test clip to the record path
 * that the screen plays. Tests that need the test server call sync to load its themes, effects and
 * music. The other tests install a theme JSON directly with CysavanApp.setThemeResult and write
 * effect folders with writeEffect. There is no real GL thread, so startRenderer and the tests call
 * the renderer's surface and draw callbacks by hand.
 */
package com.cysavan.color.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.AdapterView;

import com.alibaba.fastjson.JSON;

import com.cysavan.animation.Keyframe;
import com.cysavan.color.AppDirs;
import com.cysavan.color.ContentServerProcess;
import com.cysavan.color.CysavanApp;
import com.cysavan.color.R;
import com.cysavan.color.ar.ARView;
import com.cysavan.color.data.ARComponent;
import com.cysavan.color.data.Component;
import com.cysavan.color.data.Music;
import com.cysavan.color.data.ThemeResult;
import com.cysavan.color.data.model.MusicListModel;
import com.cysavan.color.net.RequestQueue;
import com.cysavan.color.render.VideoRenderer;
import com.cysavan.color.utils.VideoUtils;
import com.cysavan.color.video.VideoEncoder;
import com.cysavan.color.video.VideoRecorder;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import HSAR.TextureCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Rect;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EditScreenTest {

    @Before
    public void setUp() throws Exception {
        // Every source is reported as 1000 ms long and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // as on a phone, a call in the wrong state reports an error instead of failing
        ShadowMediaPlayer.setCreateListener((player, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        // Clears the chosen music, the face frames fed to the encoder and the texture cache. All
        // three are static and would otherwise carry over from a previous test.
        MusicListModel.self().setCurMusic((Music) null);
        VideoEncoder.frameComponents = null;
        TextureCache.releaseAll();
        // the app's folders are fixed for the whole run: each test starts from none
        delete(new File(AppDirs.ROOT_DIR));
        // The maps are emptied and the request queue is replaced before initThemeAndMusic runs, so
        // it starts from empty state.
        CysavanApp.effectMap.clear();
        CysavanApp.requestQueue = new RequestQueue();
        CysavanApp.musicMap.clear();
        CysavanApp.initThemeAndMusic();
        // VideoEditActivity plays this path, so the clip must be in place before any test opens
        // the screen.
        copy("clip.mp4", AppDirs.RECORD_VIDEO_PATH);
    }

    @Test
    public void playsClipWithFirstEffectAndPicksAnother() throws Exception {
        try (ContentServerProcess server = new ContentServerProcess()) {
            sync();
            ActivityController<VideoEditActivity> controller = Robolectric.buildActivity(VideoEditActivity.class).setup();
            VideoEditActivity activity = controller.get();
            // The renderer's callbacks only run when called here, so this has to happen before
            // anything is drawn.
            VideoRenderer renderer = startRenderer(activity);

            assertEquals(DataSource.toDataSource(AppDirs.RECORD_VIDEO_PATH), shadowOf(activity.videoPlayer).getDataSource());
            assertTrue(activity.videoPlayer.isPlaying());
            // With the server's themes the screen opens on effect 101 and plays its music,
            // 201.m4a.
            assertEquals("101", activity.curAREffect.getId());
            assertPlaying(activity, "201.m4a");

            AdapterView<?> themes = (AdapterView<?>) activity.findViewById(R.id.theme_group_list);
            // The first of the two theme groups starts highlighted. Clicking it opens a popup with
            // that theme's two effects, and picking the second switches to effect 102.
            assertEquals(2, themes.getChildCount());
            assertTrue(themes.getChildAt(0).findViewById(R.id.image_layout).isActivated());
            themes.performItemClick(themes.getChildAt(0), 0, 0);
            assertTrue(activity.mPopupWindow.isShowing());
            AdapterView<?> effects = (AdapterView<?>) activity.mPopupWindow.getContentView().findViewById(R.id.theme_list);
            assertEquals(2, effects.getChildCount());
            effects.performItemClick(effects.getChildAt(1), 1, 1);

            assertEquals("102", activity.curAREffect.getId());
            assertPlaying(activity, "202.m4a");
            // Choosing an effect also switches the track to its music and records it as the
            // current music in MusicListModel.
            assertEquals("202", MusicListModel.self().getCurMusic().getId());
            // The renderer draws from the same component list as the chosen effect, and each
            // component has been given its own ARView.
            List<ARComponent> components = ReflectionHelpers.getField(renderer, "arComponents");
            assertEquals(activity.curAREffect.getComponent(), components);
            for (ARComponent component : components) {
                assertNotNull(component.getArView());
            }
            // Three fake face frames give the draw call something to place stickers on. After the
            // draw, the filter uses the amaro shader and the sticker's texture is cached under
            // EFFECT_IMG_DIR/102/sticker.png.
            VideoEncoder.frameComponents = frames(3);
            renderer.onDrawFrame(null);
            Object filters = ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(renderer, "eglHelper"), "getFilterController");
            assertEquals(R.raw.amaro_filter_shader, (int) ReflectionHelpers.getField(filters, "shader"));
            Map<String, ?> textures = ReflectionHelpers.getStaticField(TextureCache.class, "textureMap");
            String sticker = AppDirs.EFFECT_IMG_DIR + "102" + File.separator + "sticker.png";
            assertTrue(textures.containsKey(sticker));

            // The music list's "no music": the edit screen stops (its textures are unloaded on the
            // GL thread) and comes back on its hidden view, which kept its GL context.
            activity.findViewById(R.id.music_btn).performClick();
            // The music button opens MusicListActivity. Pausing and stopping the controller then
            // moves the edit screen to the background the way opening that activity would.
            Intent music = shadowOf(activity).getNextStartedActivity();
            assertEquals(MusicListActivity.class.getName(), music.getComponent().getClassName());
            controller.pause().stop();
            MusicListActivity list = Robolectric.buildActivity(MusicListActivity.class, music).setup().get();
            AdapterView<?> musics = (AdapterView<?>) list.findViewById(R.id.music_list);
            // Picks the list's first entry and confirms it with the next button.
            musics.performItemClick(musics.getChildAt(0), 0, 0);
            list.findViewById(R.id.next_btn).performClick();
            // Waits up to 500 rounds of 10 ms, about 5 s, for the unload to empty the texture map.
            // It does not assert that the map emptied.
            for (int i = 0; i < 500 && !textures.isEmpty(); i++) {
                Thread.sleep(10);
            }
            // Only the size callback is repeated. After 200 ms the screen has no music file and
            // the audio player is stopped.
            controller.restart().start().resume();
            renderer.onSurfaceChanged(null, 720, 720);
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            assertNull(activity.curMusicFilename);
            assertFalse(activity.audioPlayer.isPlaying());
            renderer.onDrawFrame(null);
            // The first draw after returning loads the sticker texture again.
            assertTrue(textures.containsKey(sticker));
            // A new GL context: each sticker builds its shader program again.
            ARView view = components.get(0).getArView();
            // onSurfaceCreated stands for a new GL context here; the program id read before it
            // must differ after the next draw.
            int program = ReflectionHelpers.getField(view, "program");
            renderer.onSurfaceCreated(null, null);
            renderer.onDrawFrame(null);
            assertNotEquals(program, (int) ReflectionHelpers.getField(view, "program"));

            // Leaving the screen releases both players.
            controller.pause().stop().destroy();
            // END is the state a player reaches after release().
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(activity.videoPlayer).getState());
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(activity.audioPlayer).getState());
        }
    }

    @Test
    public void nextComposesMuxesAndOpensShare() throws Exception {
        try (ContentServerProcess server = new ContentServerProcess()) {
            sync();
            VideoEditActivity activity = Robolectric.buildActivity(VideoEditActivity.class).setup().get();
            // 31 face frames, the same count as the draw loop below.
            VideoEncoder.frameComponents = frames(31);
            VideoRenderer renderer = startRenderer(activity);
            // The recorder is read from the renderer so the test can watch when recording starts
            // and stops.
            VideoRecorder recorder = ReflectionHelpers.getField(renderer, "recorder");

            activity.findViewById(R.id.next_btn).performClick();
            // The next button hides itself once pressed. After 200 ms the clip plays again from
            // the start, and the next draw starts recording.
            assertEquals(View.GONE, activity.findViewById(R.id.next_btn).getVisibility());
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            assertTrue(activity.videoPlayer.isPlaying());
            renderer.onDrawFrame(null);
            assertTrue(recorder.isRecording());
            // The encoder thread is kept so the test can wait for it to end before copying over
            // its output file.
            Thread encoder = ReflectionHelpers.getField(recorder, "thread");
            ARView endBackground = ReflectionHelpers.getField(renderer, "endBackground");
            // The end background's animation weight is 0 while recording and 1 once recording has
            // ended.
            assertEquals(0f, endBackground.animation.advance(new Keyframe()).weight, 0f);

            // Idles the looper in 10 ms steps, up to 200 of them, until isSupported reports false.
            for (int i = 0; i < 200 && renderer.isSupported(); i++) {
                ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            }
            // After these 31 draws the recorder is no longer recording.
            for (int i = 0; i < 31; i++) {
                renderer.onDrawFrame(null);
            }
            assertFalse(recorder.isRecording());
            assertEquals(1f, endBackground.animation.advance(new Keyframe()).weight, 0f);
            // the host's encoder writes no real video: once it has closed its file, the clip stands in
            encoder.join(5000);
            copy("clip.mp4", AppDirs.COMPOSE_VIDEO_PATH);
            // Gives the retriever a frame at 3 000 000 µs (3 s) of the composed file. This is the
            // frame the thumbnail jpg is made from.
            ShadowMediaMetadataRetriever.addFrame(AppDirs.COMPOSE_VIDEO_PATH, 3000000L,
                    Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
            // 600 ms of looper time lets muxing finish and the share screen start.
            ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);

            Intent share = shadowOf(activity).getNextStartedActivity();
            assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
            assertEquals("VideoEditActivity", share.getStringExtra("fromActivity"));
            // The path extra is a bare name; the thumbnail and the released mp4 are both built
            // from it.
            String name = share.getStringExtra("path");
            assertTrue(new File(AppDirs.THUMBNAIL_DIR + name + ".jpg").isFile());
            Movie movie = MovieCreator.build(AppDirs.RELEASE_DIR + name + ".mp4");
            // Collecting the handler types checks for exactly one video and one sound track,
            // whatever their order.
            Set<String> handlers = new HashSet<String>();
            for (Track track : movie.getTracks()) {
                handlers.add(track.getHandler());
            }
            assertEquals(new HashSet<String>(Arrays.asList("vide", "soun")), handlers);
            // The server prints a resource stat line for the upload. It must name music 201,
            // effect 101 and theme 1, the defaults chosen with the server's data.
            String stat = serverOutput(server, "resource stat");
            assertTrue(stat, stat.contains("musicId=201") && stat.contains("effectId=101") && stat.contains("themeId=1"));
        }
    }

    @Test
    public void dropsThemesWithoutUsableEffectAndOpensWithoutMissingMusic() throws Exception {
        // Effect 302 has a text component before the sticker, 304 has a component with empty
        // frames, and 305 has only the sticker. Effect 301 gets no effect.json at all.
        String sticker = "{\"type\":\"sticker\",\"frames\":[{\"image\":\"sticker.png\",\"duration\":10}]}";
        writeEffect("302", "{\"type\":\"text\"}," + sticker);
        writeEffect("304", "{\"frames\":[]}," + sticker);
        writeEffect("305", sticker);
        String json = "{\"retCode\":0,\"items\":["
                + "{\"id\":\"1\",\"effect\":[{\"id\":\"301\",\"music_id\":\"201\",\"target\":\"effect\"},"
                + "{\"id\":\"302\",\"music_id\":\"201\",\"target\":\"effect\"}]},"
                + "{\"id\":\"2\",\"effect\":[{\"id\":\"305\",\"music_id\":\"201\",\"target\":\"\"},"
                + "{\"id\":\"304\",\"music_id\":\"999\",\"target\":\"effect\"},"
                + "{\"id\":\"305\",\"music_id\":\"201\",\"target\":\"effect\"}]}],"
                + "\"defaultMusic\":[{\"id\":\"201\",\"filename\":\"201.m4a\"}]}";
        // The theme is installed directly without a server. Theme 1 lists 301 and 302, and theme 2
        // lists 305 with an empty target, 304 with music 999, and 305 again.
        CysavanApp.setThemeResult(JSON.parseObject(json, ThemeResult.class), json);
        // Only music 201 exists on disk; 999 has no file.
        Files.copy(new File("stubs/server/data/music/201.m4a").toPath(), new File(AppDirs.MUSIC_DIR + "201.m4a").toPath());

        VideoEditActivity activity = Robolectric.buildActivity(VideoEditActivity.class).setup().get();
        startRenderer(activity);
        // Theme 1 is dropped, and theme 2 opens on 304. Its music 999 is missing, so the video
        // plays with no audio and no current music is set.
        assertEquals("304", activity.curAREffect.getId());
        assertTrue(activity.videoPlayer.isPlaying());
        assertFalse(activity.audioPlayer.isPlaying());
        assertNull(MusicListModel.self().getCurMusic());

        AdapterView<?> themes = (AdapterView<?>) activity.findViewById(R.id.theme_group_list);
        assertEquals(1, themes.getChildCount());
        themes.performItemClick(themes.getChildAt(0), 0, 0);
        AdapterView<?> effects = (AdapterView<?>) activity.mPopupWindow.getContentView().findViewById(R.id.theme_list);
        // Only one of theme 2's two 305 entries is kept, listed after 304.
        assertEquals(2, effects.getChildCount());
        effects.performItemClick(effects.getChildAt(1), 1, 1);
        assertEquals("305", activity.curAREffect.getId());
        assertPlaying(activity, "201.m4a");
        // An effect whose music is missing keeps the track that plays.
        effects.performItemClick(effects.getChildAt(0), 0, 0);
        assertEquals("304", activity.curAREffect.getId());
        assertPlaying(activity, "201.m4a");
    }

    @Test
    public void savesAndSharesWithoutAnyUsableEffect() throws Exception {
        // The only effect, 301, has no effect.json, so the screen opens with no usable effect
        // (curAREffect is null).
        String json = "{\"retCode\":0,\"items\":[{\"id\":\"1\",\"effect\":[{\"id\":\"301\",\"music_id\":\"201\",\"target\":\"effect\"}]}],"
                + "\"defaultMusic\":[{\"id\":\"201\",\"filename\":\"201.m4a\"}]}";
        CysavanApp.setThemeResult(JSON.parseObject(json, ThemeResult.class), json);
        Files.copy(new File("stubs/server/data/music/201.m4a").toPath(), new File(AppDirs.MUSIC_DIR + "201.m4a").toPath());
        // music chosen in the music list
        MusicListModel.self().setCurMusic("201.m4a");
        VideoEditActivity activity = Robolectric.buildActivity(VideoEditActivity.class).setup().get();
        VideoRenderer renderer = startRenderer(activity);
        assertNull(activity.curAREffect);

        // Next still composes with no effect. frameComponents is still null from setUp, and the
        // composed file is put in place by hand as in the test above.
        activity.findViewById(R.id.next_btn).performClick();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        for (int i = 0; i < 200 && renderer.isSupported(); i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        copy("clip.mp4", AppDirs.COMPOSE_VIDEO_PATH);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        // The release file exists, so a video is saved and shared without any effect.
        assertTrue(new File(AppDirs.RELEASE_DIR + share.getStringExtra("path") + ".mp4").isFile());
    }

    @Test
    public void muxFitsTheMusicToTheVideoOrWritesTheVideoAlone() throws Exception {
        String music = AppDirs.MUSIC_DIR + "201.m4a";
        Files.copy(new File("stubs/server/data/music/201.m4a").toPath(), new File(music).toPath());
        String out = AppDirs.RELEASE_DIR + "out.mp4";
        // With factor 0.5f the audio track ends up with twice as many samples as the music file,
        // and the output has two tracks.
        assertTrue(VideoUtils.mixAndExport(AppDirs.RECORD_VIDEO_PATH, music, 0.5f, -1, out));
        Movie movie = MovieCreator.build(out);
        assertEquals(2, movie.getTracks().size());
        int samples = MovieCreator.build(music).getTracks().get(0).getSamples().size();
        assertEquals(2 * samples, movie.getTracks().get(1).getSamples().size());

        // With no music the output has a single video track.
        assertTrue(VideoUtils.mixAndExport(AppDirs.RECORD_VIDEO_PATH, null, 1f, -1, out));
        assertEquals(1, MovieCreator.build(out).getTracks().size());
        assertEquals("vide", MovieCreator.build(out).getTracks().get(0).getHandler());

        // Passing a video as the music makes the export report failure.
        assertFalse(VideoUtils.mixAndExport(AppDirs.RECORD_VIDEO_PATH, AppDirs.RECORD_VIDEO_PATH, 1f, -1, out));
    }

    /**
     * Writes EFFECT_IMG_DIR/<id>/effect.json with the given components wrapped in a component
     * array, creating the folder first.
     */
    private static void writeEffect(String id, String components) throws Exception {
        File dir = new File(AppDirs.EFFECT_IMG_DIR + id);
        dir.mkdirs();
        Files.write(new File(dir, "effect.json").toPath(), ("{\"component\":[" + components + "]}").getBytes("UTF-8"));
    }

    /**
     * Runs the surface callbacks with a null GL and a 720×720 surface, then gives posted work 200
     * ms of looper time.
     */
    private static VideoRenderer startRenderer(VideoEditActivity activity) {
        VideoRenderer renderer = activity.mRenderer;
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 720, 720);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        return renderer;
    }

    /**
     * Checks that the audio player is set to MUSIC_DIR plus the file name and is playing.
     */
    private static void assertPlaying(VideoEditActivity activity, String music) {
        assertEquals(DataSource.toDataSource(AppDirs.MUSIC_DIR + music), shadowOf(activity.audioPlayer).getDataSource());
        assertTrue(activity.audioPlayer.isPlaying());
    }

    /**
     * Each frame has the same rectangle: with OpenCV's Rect(x, y, width, height), a 100×100 box at
     * (100, 100).
     */
    private static List<Component> frames(int count) {
        List<Component> frames = new ArrayList<Component>();
        for (int i = 0; i < count; i++) {
            Component frame = new Component();
            frame.rect = new Rect(100, 100, 200, 200);
            frames.add(frame);
        }
        return frames;
    }

    /**
     * Starts config loading, then idles the looper for up to 10 s of wall time until the server's
     * 3 effects and 2 music entries are in the maps. The counts are then asserted exactly, so a
     * timeout or extra entries fail the test.
     */
    private static void sync() throws Exception {
        CysavanApp.loadOauthConfig();
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && (CysavanApp.effectMap.size() < 3 || CysavanApp.musicMap.size() < 2)) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(3, CysavanApp.effectMap.size());
        assertEquals(2, CysavanApp.musicMap.size());
    }

    // What the server printed, up to the first line containing text (waits up to 10 s).
    private static String serverOutput(ContentServerProcess server, String text) throws Exception {
        // Reads the stdout of the server's Process field. Only the bytes already available are
        // read, so a slow server does not block the loop, and the read's own count is used when
        // decoding.
        InputStream in = ReflectionHelpers.<Process>getField(server, "process").getInputStream();
        StringBuilder out = new StringBuilder();
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && !out.toString().contains(text)) {
            if (in.available() > 0) {
                byte[] buf = new byte[in.available()];
                out.append(new String(buf, 0, in.read(buf), StandardCharsets.UTF_8));
            } else {
                Thread.sleep(20);
            }
        }
        return out.toString();
    }

    /**
     * Deletes depth-first because a directory must be empty before it can be deleted. A missing
     * path has no children and its delete simply fails.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /**
     * Copies a test classpath resource to a file, replacing any existing file, in 4 KB chunks
     * until read returns -1.
     */
    private static void copy(String resource, String path) throws Exception {
        try (InputStream in = EditScreenTest.class.getClassLoader().getResourceAsStream(resource);
                FileOutputStream out = new FileOutputStream(path)) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        }
    }
}
