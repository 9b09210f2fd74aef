/*
 * Robolectric tests of the music list screen. setUp clears the shared MusicListModel choice,
 * reloads theme and music data from the themes.json file and copies two m4a files into
 * AppDirs.MUSIC_DIR so that rows can resolve to real files. Each test then checks which row's
 * image is selected, what the activity's player is playing, and what ends up in the model when the
 * screen is left with next or back. The model is reached through self() and the EventBus through
 * getDefault(), so state set in one test can reach the next unless setUp or a finally block resets
 * it.
 */
package com.cysavan.color.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.cysavan.color.AppDirs;
import com.cysavan.color.CysavanApp;
import com.cysavan.color.R;
import com.cysavan.color.d.ObjectIntPair;
import com.cysavan.color.data.Music;
import com.cysavan.color.data.ThemeResult;
import com.cysavan.color.data.model.MusicListModel;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.and.lib.event.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MusicListTest {

    @Before
    public void setUp() throws Exception {
        // Every data source reports a 1000 ms duration and a 0 preparation delay, so the shadow
        // players can prepare and play the copied files without decoding them.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The cast picks the Music overload; clearing the choice keeps an earlier test's selection
        // out of the singleton model.
        MusicListModel.self().setCurMusic((Music) null);
        CysavanApp.initThemeAndMusic();
        File data = new File("stubs/server/data");
        // The raw JSON is kept as a string because setThemeResult takes both the parsed object and
        // the text.
        String json = new String(Files.readAllBytes(new File(data, "themes.json").toPath()), "UTF-8");
        CysavanApp.setThemeResult(JSON.parseObject(json, ThemeResult.class), json);
        for (String name : new String[] {"201.m4a", "202.m4a"}) {
            // REPLACE_EXISTING lets the copy succeed when the file is already there from an
            // earlier test.
            Files.copy(new File(data, "music/" + name).toPath(), new File(AppDirs.MUSIC_DIR + name).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
    }

    @Test
    public void tapPlaysLoopingAndNextKeepsIt() {
        MusicListActivity activity = Robolectric.buildActivity(MusicListActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.music_list);
        // Three rows: a no-music row at position 0, then the two tracks.
        assertEquals(3, list.getChildCount());
        assertEquals("无音乐", ((TextView) list.getChildAt(0).findViewById(R.id.text_view)).getText().toString());
        assertEquals("轻快", ((TextView) list.getChildAt(1).findViewById(R.id.text_view)).getText().toString());
        assertEquals("舒缓", ((TextView) list.getChildAt(2).findViewById(R.id.text_view)).getText().toString());
        // With nothing chosen, row 0 is highlighted and no player has been created yet.
        assertTrue(selected(list, 0));
        assertNull(activity.player);

        // Arguments are view, position and id; position 2 is the row backed by 202.m4a.
        list.performItemClick(list.getChildAt(2), 2, 2);
        assertEquals(DataSource.toDataSource(AppDirs.MUSIC_DIR + "202.m4a"), shadowOf(activity.player).getDataSource());
        assertTrue(activity.player.isPlaying());
        assertTrue(activity.player.isLooping());
        assertTrue(selected(list, 2));
        assertFalse(selected(list, 0));

        // Next finishes the screen and commits the tapped track, so the model now reports id 202
        // and its file name.
        activity.findViewById(R.id.next_btn).performClick();
        assertTrue(activity.isFinishing());
        assertEquals("202", MusicListModel.self().getCurMusic().getId());
        assertEquals("202.m4a", MusicListModel.self().getCurMusicFilename());
    }

    @Test
    public void savedChoiceHighlightsNoMusicIsSilentAndBackKeepsTheOld() {
        // Index 1 resolves to the track whose file is 201.m4a, as the data-source check below
        // shows.
        Music saved = MusicListModel.self().getMusic(1);
        MusicListModel.self().setCurMusic(saved);
        Events events = new Events();
        // Unregistered in finally, so a failing assertion does not leave the collector on the
        // shared bus.
        EventBus.getDefault().register(events);
        try {
            ActivityController<MusicListActivity> controller = Robolectric.buildActivity(MusicListActivity.class).setup();
            MusicListActivity activity = controller.get();
            ListView list = (ListView) activity.findViewById(R.id.music_list);
            assertTrue(selected(list, 1));
            assertFalse(selected(list, 0));
            assertEquals(DataSource.toDataSource(AppDirs.MUSIC_DIR + "201.m4a"), shadowOf(activity.player).getDataSource());
            assertTrue(activity.player.isPlaying());
            controller.pause();
            assertFalse(activity.player.isPlaying());
            controller.resume();
            assertTrue(activity.player.isPlaying());

            // Choosing row 0 stops playback, and its Music carries a null filename.
            list.performItemClick(list.getChildAt(0), 0, 0);
            assertFalse(activity.player.isPlaying());
            assertTrue(selected(list, 0));
            assertFalse(selected(list, 1));
            assertNull(activity.currentMusic.getFilename());

            activity.findViewById(R.id.back_btn).performClick();
            assertTrue(activity.isFinishing());
            // assertSame: back restores the very instance saved before the screen opened, and
            // exactly one event with code 1015 is posted.
            assertSame(saved, MusicListModel.self().getCurMusic());
            assertEquals(1, events.codes.size());
            assertEquals(1015, (int) events.codes.get(0));
        } finally {
            EventBus.getDefault().unregister(events);
        }
    }

    /**
     * Selection is read from each row's image_view; the lookup uses child indexes, so it assumes
     * every row is laid out as a child.
     */
    private static boolean selected(ListView list, int row) {
        return list.getChildAt(row).findViewById(R.id.image_view).isSelected();
    }

    /**
     * Records the code of each ObjectIntPair passed to onEvent, in the order of delivery.
     */
    public static class Events {
        final List<Integer> codes = new ArrayList<Integer>();

        public void onEvent(ObjectIntPair event) {
            codes.add(event.getCode());
        }
    }
}
