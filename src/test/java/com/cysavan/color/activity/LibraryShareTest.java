/*
 * Robolectric tests of the saved-video library (VideoListActivity) and the share screen
 * (ShareActivity). setUp empties and recreates the release and thumbnail folders, and saveVideo
 * puts an empty mp4 and a small red jpg thumbnail in them. The library helpers click, tap, or open
 * the screen and then idle the main looper, so the UI has settled before each check. The share
 * tests hand the video view a surface by hand and observe EventBus traffic through Events,
 * registered around a single action only.
 */
package com.cysavan.color.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysavan.color.AppDirs;
import com.cysavan.color.CysavanApp;
import com.cysavan.color.R;
import com.cysavan.color.d.ObjectIntPair;
import com.cysavan.color.view.MyTextureView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.and.lib.event.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LibraryShareTest {

    /**
     * Collects the code of each ObjectIntPair the bus delivers. Tests unregister it in finally so
     * no subscriber leaks into later tests.
     */
    public static class Events {
        public final List<Integer> codes = new ArrayList<Integer>();

        public void onEventMainThread(ObjectIntPair pair) {
            codes.add(pair.getCode());
        }
    }

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Only the direct files are deleted, which is enough because saveVideo writes files only.
        // mkdirs makes sure both folders exist before any video is saved.
        for (String dir : new String[] { AppDirs.RELEASE_DIR, AppDirs.THUMBNAIL_DIR }) {
            File[] old = new File(dir).listFiles();
            if (old != null) {
                for (File file : old) {
                    file.delete();
                }
            }
            new File(dir).mkdirs();
        }
    }

    private static void saveVideo(String name) throws Exception {
        // The mp4 is empty because the library only needs the file to exist. The thumbnail is a
        // real JPEG so its grid item gets a drawable.
        new FileOutputStream(AppDirs.RELEASE_DIR + name + ".mp4").close();
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFFF0000);
        try (FileOutputStream out = new FileOutputStream(AppDirs.THUMBNAIL_DIR + name + ".jpg")) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private static VideoListActivity openLibrary() {
        VideoListActivity activity = Robolectric.buildActivity(VideoListActivity.class).setup().get();
        // Lets work posted while the list loads run before the test looks at the grid.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static void click(VideoListActivity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void tap(VideoListActivity activity, int position) {
        GridView grid = (GridView) activity.findViewById(R.id.video_list);
        grid.performItemClick(grid.getChildAt(position), position, position);
        ShadowLooper.idleMainLooper();
    }

    private static View check(VideoListActivity activity, int position) {
        // The check mark view of the grid item at a given position.
        return ((GridView) activity.findViewById(R.id.video_list)).getChildAt(position).findViewById(R.id.video_item_check);
    }

    private static String text(VideoListActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The latest dialog must be showing. The given button is pressed and the looper idled so the
     * answer takes effect.
     */
    private static void answerDelete(int button) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void libraryListsOpensAndDeletesSavedVideos() throws Exception {
        saveVideo("a");
        saveVideo("b");
        VideoListActivity activity = openLibrary();
        GridView grid = (GridView) activity.findViewById(R.id.video_list);

        assertEquals(2, grid.getChildCount());
        // Of the two saved videos, b is listed first.
        assertEquals("b", grid.getItemAtPosition(0));
        ImageView thumbnail = (ImageView) grid.getChildAt(1).findViewById(R.id.video_item_img);
        assertNotNull(thumbnail.getDrawable());
        assertEquals(View.GONE, activity.findViewById(R.id.video_null).getVisibility());

        // Outside select mode a tap opens the share screen with the video's name and the library
        // as its source.
        tap(activity, 0);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("b", share.getStringExtra("path"));
        assertEquals("VideoListActivity", share.getStringExtra("fromActivity"));

        // The cancel button enters select mode when there are videos, showing the bottom bar.
        click(activity, R.id.video_sel_cancle);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.video_list_bottom).getVisibility());
        click(activity, R.id.video_select_all);
        assertEquals(View.VISIBLE, check(activity, 0).getVisibility());
        // Select-all checks every item, and the count text is the selection string formatted with
        // 2.
        assertEquals(activity.getString(R.string.selection, 2), text(activity, R.id.video_sel_num));
        click(activity, R.id.video_delete);
        answerDelete(AlertDialog.BUTTON_POSITIVE);

        // Confirming removes both videos and their thumbnails. The grid is then empty, the empty
        // view shows and the bottom bar is hidden.
        assertFalse(new File(AppDirs.RELEASE_DIR + "a.mp4").exists());
        assertFalse(new File(AppDirs.RELEASE_DIR + "b.mp4").exists());
        assertFalse(new File(AppDirs.THUMBNAIL_DIR + "b.jpg").exists());
        assertEquals(0, grid.getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.video_null).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.video_list_bottom).getVisibility());
    }

    @Test
    public void shareScreenPlaysSharesAndReturnsToRecord() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class)
                .putExtra("path", "123").putExtra("fromActivity", "VideoEditActivity");
        ActivityController<ShareActivity> controller = Robolectric.buildActivity(ShareActivity.class, intent).setup();
        ShareActivity activity = controller.get();
        Uri video = Uri.fromFile(new File(AppDirs.RELEASE_DIR + "123.mp4"));

        // The host gives a TextureView no surface: hand it one as a display would.
        MyTextureView view = (MyTextureView) activity.findViewById(R.id.share_video);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        ShadowLooper.idleMainLooper();
        MediaPlayer player = ReflectionHelpers.getField(view, "mediaPlayer");
        // Once it has a surface, the view's player plays RELEASE_DIR/123.mp4 from the path extra,
        // and loops it.
        assertEquals(DataSource.toDataSource(activity, video), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());

        activity.findViewById(R.id.share_com).performClick();
        // The share button starts a chooser wrapping an ACTION_SEND of type video/mp4 whose stream
        // is the file's URI.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        assertEquals(video, send.getParcelableExtra(Intent.EXTRA_STREAM));

        Events events = new Events();
        EventBus.getDefault().register(events);
        try {
            // Back from a share opened by the edit screen posts one event with code 1017, starts
            // the record screen and finishes.
            activity.findViewById(R.id.share_back).performClick();
        } finally {
            EventBus.getDefault().unregister(events);
        }
        assertEquals(1, events.codes.size());
        assertEquals(1017, (int) events.codes.get(0));
        Intent record = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoRecordActivity.class.getName(), record.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareFromLibraryJustClosesAndPauseHoldsTheVideo() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class)
                .putExtra("path", "123").putExtra("fromActivity", "VideoListActivity");
        ActivityController<ShareActivity> controller = Robolectric.buildActivity(ShareActivity.class, intent).setup();
        ShareActivity activity = controller.get();
        MyTextureView view = (MyTextureView) activity.findViewById(R.id.share_video);

        // The surface arrives while paused, so the player exists but is not started until resume.
        controller.pause();
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        ShadowLooper.idleMainLooper();
        MediaPlayer player = ReflectionHelpers.getField(view, "mediaPlayer");
        assertFalse(player.isPlaying());
        controller.resume();
        assertTrue(player.isPlaying());

        Events events = new Events();
        EventBus.getDefault().register(events);
        try {
            // Opened from the library, back posts no event, starts no activity and only finishes.
            activity.onBackPressed();
        } finally {
            EventBus.getDefault().unregister(events);
        }
        assertTrue(events.codes.isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void selectionRules() throws Exception {
        // In an empty library the empty view shows and cancel does not enter select mode.
        VideoListActivity empty = openLibrary();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.video_null).getVisibility());
        click(empty, R.id.video_sel_cancle);
        assertFalse(empty.selectionMode);

        saveVideo("a");
        saveVideo("b");
        saveVideo("c");
        // Upload URLs for a and b, used below to check that deleting a video drops its entry.
        CysavanApp.videoUrls.put("a", "http://127.0.0.1/a");
        CysavanApp.videoUrls.put("b", "http://127.0.0.1/b");
        VideoListActivity activity = openLibrary();
        GridView grid = (GridView) activity.findViewById(R.id.video_list);
        View delete = activity.findViewById(R.id.video_delete);

        // A long press enters select mode with the pressed item chosen; a second one is not consumed.
        assertTrue(grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(2), 2, 2));
        assertEquals(View.VISIBLE, check(activity, 2).getVisibility());
        assertTrue(delete.isClickable());
        assertEquals(View.GONE, activity.findViewById(R.id.video_back).getVisibility());
        assertFalse(grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, 1));

        // Taps toggle; with nothing chosen delete is disabled and the count hidden.
        tap(activity, 0);
        // The long-pressed item 2 plus the tapped item 0 give a count of 2.
        assertEquals(activity.getString(R.string.selection, 2), text(activity, R.id.video_sel_num));
        tap(activity, 0);
        assertEquals(View.GONE, check(activity, 0).getVisibility());
        tap(activity, 2);
        assertFalse(delete.isClickable());
        // Once nothing is chosen the count becomes invisible rather than gone, and taps in select
        // mode still open nothing.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.video_sel_num).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Cancel leaves select mode and forgets the choice.
        tap(activity, 1);
        // Chooses item 1 first so there is a choice for cancel to forget.
        click(activity, R.id.video_sel_cancle);
        assertFalse(activity.selectionMode);
        assertTrue(activity.selectedIndexes.isEmpty());
        assertEquals(View.GONE, check(activity, 1).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.video_back).getVisibility());

        // The dialog's cancel keeps everything; delete removes the chosen positions' files only.
        click(activity, R.id.video_sel_cancle);
        tap(activity, 0);
        tap(activity, 2);
        click(activity, R.id.video_delete);
        answerDelete(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(3, grid.getCount());
        // After the negative answer all three videos remain and both choices are still selected.
        assertEquals(2, activity.selectedIndexes.size());
        click(activity, R.id.video_delete);
        answerDelete(AlertDialog.BUTTON_POSITIVE);

        // The positive answer deletes the videos at positions 0 and 2 with their thumbnails,
        // leaving b at position 1.
        assertFalse(new File(AppDirs.RELEASE_DIR + "c.mp4").exists());
        assertFalse(new File(AppDirs.THUMBNAIL_DIR + "a.jpg").exists());
        assertTrue(new File(AppDirs.RELEASE_DIR + "b.mp4").exists());
        assertTrue(new File(AppDirs.THUMBNAIL_DIR + "b.jpg").exists());
        assertEquals(1, grid.getCount());
        assertEquals("b", grid.getItemAtPosition(0));
        assertFalse(CysavanApp.videoUrls.containsKey("a"));
        // The URL map is saved to the app preferences under videoUrlMap, now with b's URL and
        // without a's. Select mode has ended and the empty view stays hidden.
        String saved = activity.getSharedPreferences("app", 0).getString("videoUrlMap", "");
        assertTrue(saved.contains("127.0.0.1/b") && !saved.contains("127.0.0.1/a"));
        assertFalse(activity.selectionMode);
        assertEquals(View.GONE, activity.findViewById(R.id.video_null).getVisibility());
    }
}
