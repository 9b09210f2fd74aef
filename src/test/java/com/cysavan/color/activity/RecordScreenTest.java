/*
 * Robolectric tests of the video recording screen. setUp registers a back camera (id 0) and a
 * front camera (id 1); open() builds the activity and then calls the renderer's surface and frame
 * callbacks by hand on the test thread. press(), hold() and release() drive the record button with
 * touch events and wait in real time for the encoder thread, because segments are timed by the
 * wall clock. They share the controller, activity, renderer, down and encoderThread fields: open()
 * must run before press(), and press() before release(). The activity is never destroyed, so
 * tearDown removes it from the EventBus.
 */
package com.cysavan.color.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.cysavan.color.AppDirs;
import com.cysavan.color.CysavanApp;
import com.cysavan.color.R;
import com.cysavan.color.d.ObjectIntPair;
import com.cysavan.color.gl.ViewportHelper;
import com.cysavan.color.video.VideoEncoder;
import com.cysavan.color.view.DragRectView;
import com.cysavan.color.view.MyTextureView;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.Permission;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.and.lib.event.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Rect;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class RecordScreenTest {
    private ActivityController<VideoRecordActivity> controller;
    private VideoRecordActivity activity;
    private TrackingRenderer renderer;
    /**
     * Down time of the current press, reused for ACTION_UP so that both events belong to one
     * gesture.
     */
    private long down;
    /**
     * Captured by press() so that release() can join it once recording has stopped.
     */
    private Thread encoderThread;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The switch test expects the front camera after one click.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    @After
    public void tearDown() {
        // The screen is never destroyed here (its onDestroy ends the process): drop it from the bus.
        if (activity != null) {
            EventBus.getDefault().unregister(activity);
        }
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    // Opens the screen, then does what the GL thread would once its surface exists.
    private void open() {
        controller = Robolectric.buildActivity(VideoRecordActivity.class).setup();
        activity = controller.get();
        renderer = activity.mRenderer;
        // The GL objects are null because the renderer is called directly; the 720x720 size gives
        // a square surface.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 720, 720);
        // Work that the surface callbacks posted to the main thread runs before the first frame is
        // drawn.
        ShadowLooper.idleMainLooper();
        renderer.onDrawFrame(null);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A 10 s real-time deadline; each poll sleeps 10 ms and advances the main looper by 10 ms
        // so posted work can make the condition true, and the wait fails with "timed out" once the
        // deadline passes.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
    }

    private static void touch(View view, long downTime, int action, float x, float y) {
        // The arguments are down time, event time, action, x, y and meta state 0; the event is
        // recycled once it has been dispatched.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    // Holds the record button for ms of real time (the encoder times segments by the wall clock).
    private void hold(long ms) throws Exception {
        press();
        Thread.sleep(ms);
        release();
    }

    private void press() throws Exception {
        down = SystemClock.uptimeMillis();
        touch(activity.findViewById(R.id.record_btn), down, MotionEvent.ACTION_DOWN, 10, 10);
        // After recording starts, one frame is drawn so the encoder receives at least one frame
        // for the segment.
        waitFor(renderer::isRecording);
        renderer.onDrawFrame(null);
        // Read through reflection from the field named thread on the encoder.
        encoderThread = ReflectionHelpers.getField(activity.videoEncoder, "thread");
    }

    // The encoder cannot produce MP4 here, so once it has closed its file a small clip is put
    // where the segment was written.
    private void release() throws Exception {
        // One last frame goes to the encoder before the button is let go.
        renderer.onDrawFrame(null);
        touch(activity.findViewById(R.id.record_btn), down, MotionEvent.ACTION_UP, 10, 10);
        waitFor(() -> !renderer.isRecording());
        renderer.onDrawFrame(null);
        // 600 ms of looper time lets the UI updates posted by the stop run; the join then waits at
        // most 5 s for the encoder to close its file.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        encoderThread.join(5000);
        List<String> paths = activity.videoEncoder.getSegmentPaths();
        try (InputStream in = getClass().getResourceAsStream("/segment.mp4")) {
            // The last path is the segment that has just been closed.
            Files.copy(in, Paths.get(paths.get(paths.size() - 1)), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    @Test
    public void holdingRecordsSegmentsThatDeleteAndNextJoin() throws Exception {
        open();
        VideoEncoder encoder = activity.videoEncoder;
        View delete = activity.findViewById(R.id.delete_btn);

        hold(200);
        long first = encoder.getVideoDuration();
        assertEquals(1, encoder.getSegmentCount());
        // The sleep measures wall time, so the first segment lasts at least 200 ms, and the
        // progress ring shows exactly the encoder's total.
        assertTrue(first >= 200);
        assertEquals(View.VISIBLE, activity.donutProgress.getVisibility());
        assertEquals(first, activity.donutProgress.getProgress());
        assertEquals(View.VISIBLE, delete.getVisibility());
        assertFalse(activity.nextBtn.isEnabled());

        // After about 3 s in total, next becomes enabled; after the first 200 ms alone it was
        // still disabled.
        hold(2800);
        assertEquals(2, encoder.getSegmentCount());
        assertEquals(encoder.getVideoDuration(), activity.donutProgress.getProgress());
        assertTrue(activity.nextBtn.isEnabled());

        String second = encoder.getSegmentPaths().get(1);
        // The first click only arms delete (it becomes activated) and keeps both segments.
        delete.performClick();
        assertTrue(delete.isActivated());
        assertEquals(2, encoder.getSegmentCount());
        // The second click, once the looper runs, removes the last segment and its file, and
        // brings the duration back to the first segment's length.
        delete.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(delete.isActivated());
        assertEquals(1, encoder.getSegmentCount());
        assertFalse(new File(second).exists());
        assertEquals(first, encoder.getVideoDuration());
        assertEquals(first, activity.donutProgress.getProgress());
        assertFalse(activity.nextBtn.isEnabled());

        hold(200);
        // Held past the 10 s maximum: the segment ends there, the encoder takes no more frames,
        // and the release adds no time.
        press();
        // Moving startTime back 20000 ms makes the open segment look 20 s long, so the next frame
        // drawn hits the limit and stops the encoder.
        encoder.startTime -= 20000;
        renderer.onDrawFrame(null);
        assertFalse(encoder.isRecording());
        // frameComponents is static; its size is recorded so release() can be shown to add no
        // frames.
        int frames = VideoEncoder.frameComponents.size();
        release();
        assertEquals(frames, VideoEncoder.frameComponents.size());
        // The total is exactly 10000 ms even though two earlier segments are counted in it.
        assertEquals(10000, encoder.getVideoDuration());
        assertEquals(10000, activity.donutProgress.getProgress());

        activity.nextBtn.performClick();
        // 200 ms of looper time lets next join the segments into RECORD_VIDEO_PATH before
        // mp4parser's MovieCreator reads back the sample count of the first track.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // Three clips of five frames each.
        assertEquals(15, MovieCreator.build(AppDirs.RECORD_VIDEO_PATH).getTracks().get(0).getSamples().size());
        assertEquals(VideoEditActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void draggedBoxIsTrackedAndRedrawn() throws Exception {
        open();
        // A 640x480 preview is cropped to its middle 480 square; the screen square maps onto it.
        assertEquals(new Rect(80, 0, 480, 480), VideoRecordActivity.mRect);
        // The crop offset is 80 of the 640-pixel preview width (80 / 640 = 0.125), and mRatio is
        // the screen width divided by the 480-pixel square.
        assertEquals(0.125f, (float) ReflectionHelpers.getStaticField(ViewportHelper.class, "cropY"), 0.0001f);
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels / 480f, VideoRecordActivity.mRatio, 0.0001f);

        DragRectView box = activity.mDragRectView;
        long down = SystemClock.uptimeMillis();
        // While a finger is down the renderer pauses tracking; ACTION_UP resumes it and flags the
        // new rect.
        touch(box, down, MotionEvent.ACTION_DOWN, 60, 90);
        assertTrue(renderer.trackingPaused);
        touch(box, down, MotionEvent.ACTION_MOVE, 150, 210);
        touch(box, down, MotionEvent.ACTION_UP, 150, 210);
        assertFalse(renderer.trackingPaused);
        assertTrue(renderer.rectUpdated);

        // The box is zeroed so that the values checked below can only come back from a tracking
        // result.
        box.setRect(0, 0, 0, 0);
        Camera camera = ReflectionHelpers.getField(activity, "mCamera");
        // An empty 640x480 preview frame at 1.5 bytes per pixel (YUV 4:2:0), fed to the camera's
        // preview callback.
        shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        waitFor(() -> renderer.trackingResults[0].m_self != null);
        renderer.onDrawFrame(null);
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        // The box returns to the dragged geometry: x 60, y 90, width 150 - 60 = 90 and height 210
        // - 90 = 120, within 2 pixels to allow for rounding through the image and screen scaling.
        assertEquals(60, box.getRect_x(), 2);
        assertEquals(90, box.getRect_y(), 2);
        assertEquals(90, box.getRect_w(), 2);
        assertEquals(120, box.getRect_h(), 2);
    }

    @Test
    public void flashSwitchLibraryAndBack() {
        open();
        activity.flashBtn.performClick();
        // Each flash click alternates the camera's flash mode between torch and off.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
        activity.flashBtn.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());

        // Switching to the front camera sets ori to 3 and hides the flash button; switching back
        // sets ori to 1 and shows it again.
        activity.switchBtn.performClick();
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, activity.cameraFace);
        assertEquals(3, VideoRecordActivity.ori);
        assertEquals(View.GONE, activity.flashBtn.getVisibility());
        assertFalse(renderer.trackingPaused);
        activity.switchBtn.performClick();
        assertEquals(1, VideoRecordActivity.ori);
        assertEquals(View.VISIBLE, activity.flashBtn.getVisibility());

        activity.findViewById(R.id.recod_show_videolist).performClick();
        assertEquals(VideoListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        SecurityManager old = System.getSecurityManager();
        // Allows every permission but turns System.exit into a SecurityException carrying the
        // status, so the exit on back can be checked without ending the test JVM; the previous
        // manager is restored in finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            activity.onBackPressed();
            fail("back did not exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(old);
        }
    }

    private Camera camera() {
        return ReflectionHelpers.getField(activity, "mCamera");
    }

    @Test
    public void guidePagesPlayTheHelpVideosAndTheFourthStartAsksForARating() {
        // With a start count of 0 the guide is shown and the count rises to 1.
        CysavanApp.setStartTimes(0);
        open();
        Uri help1 = Uri.parse("android.resource://" + activity.getPackageName() + "/" + R.raw.help1);
        Uri help2 = Uri.parse("android.resource://" + activity.getPackageName() + "/" + R.raw.help2);
        assertNotNull(activity.getResources().openRawResource(R.raw.help1));
        assertNotNull(activity.getResources().openRawResource(R.raw.help2));
        assertEquals(View.VISIBLE, activity.guideLay.getVisibility());
        assertEquals(help1, ReflectionHelpers.getField(activity.textureView1, "uri"));
        assertEquals(MyTextureView.STATE_PREPARING, activity.textureView1.getCurrentState());
        assertEquals(1, CysavanApp.startTimes);

        // Moving to page 1 loads the second help video and pauses the first.
        activity.viewPager.setCurrentItem(1);
        assertEquals(help2, ReflectionHelpers.getField(activity.textureView2, "uri"));
        assertEquals(MyTextureView.STATE_PAUSED, activity.textureView1.getCurrentState());

        activity.findViewById(R.id.guid_hide).performClick();
        assertEquals(MyTextureView.STATE_PAUSED, activity.textureView2.getCurrentState());
        assertEquals(View.VISIBLE, activity.guideBtn.getVisibility());
        activity.guideBtn.performClick();
        assertEquals(View.VISIBLE, activity.guideLay.getVisibility());
        // No rating dialog appears on an early start.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The first activity leaves the bus before the second one opens, so only one screen
        // receives events.
        EventBus.getDefault().unregister(activity);
        // With the count at 3, this open becomes the fourth start: the guide is hidden and a
        // dialog is shown whose positive button opens the market page and sets hasMark.
        CysavanApp.setStartTimes(3);
        open();
        assertEquals(View.GONE, activity.guideLay.getVisibility());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=" + activity.getPackageName(), market.getDataString());
        assertTrue(CysavanApp.hasMark);
        assertEquals(4, CysavanApp.startTimes);
    }

    @Test
    public void rectRotationsAndScaling() {
        // Built but not set up: only the rect helpers are exercised.
        VideoRecordActivity screen = Robolectric.buildActivity(VideoRecordActivity.class).get();
        for (int ori : new int[] {1, 3}) {
            Rect onScreen = new Rect(10, 20, 100, 50);
            Rect image = ReflectionHelpers.callInstanceMethod(screen, "rotateRectScreen2Image",
                    ClassParameter.from(Rect.class, onScreen), ClassParameter.from(int.class, 480),
                    ClassParameter.from(int.class, ori));
            // For a 480 image and rect (10, 20, 100, 50), ori 1 gives x = 20 and y = 480 - 10 -
            // 100 = 370 with width and height swapped; ori 3 also gives x = 480 - 20 - 50 = 410.
            assertEquals(ori == 1 ? new Rect(20, 370, 50, 100) : new Rect(410, 370, 50, 100), image);
            assertEquals(onScreen, VideoRecordActivity.rotateRectImage2Screen(image, 480, ori));
        }
        Rect unturned = new Rect(10, 20, 100, 50);
        // With ori 0 the result is equal to the input but is a separate object.
        Rect copy = VideoRecordActivity.rotateRectImage2Screen(unturned, 480, 0);
        assertEquals(unturned, copy);
        assertTrue(copy != unturned);

        Rect r = new Rect(225, 450, 226, 9);
        // Scales in place and returns the same object: 225 / 2.25 = 100, 450 / 2.25 = 200, 226 /
        // 2.25 = 100.44 stored as 100, and 9 / 2.25 = 4.
        assertSame(r, VideoRecordActivity.getScaleRect(r, 1 / 2.25f));
        assertEquals(new Rect(100, 200, 100, 4), r);
    }

    @Test
    public void event1017ResetsTheScreen() throws Exception {
        open();
        hold(200);
        activity.mDragRectView.setRect(5, 5, 50, 50);
        // After event 1016 the delete button stays visible.
        EventBus.getDefault().post(new ObjectIntPair(null, 1016));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.delete_btn).getVisibility());

        EventBus.getDefault().post(new ObjectIntPair(null, 1017));
        // Event 1017 clears the segments on another thread, so this polls up to 100 times, 20 ms
        // apart.
        for (int i = 0; i < 100 && activity.videoEncoder.getSegmentCount() > 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(0, activity.videoEncoder.getSegmentCount());
        assertEquals(View.GONE, activity.findViewById(R.id.delete_btn).getVisibility());
        assertEquals(View.GONE, activity.nextBtn.getVisibility());
        assertEquals(View.GONE, activity.nextBtnTop.getVisibility());
        assertEquals(View.GONE, activity.donutProgress.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recod_show_videolist).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.show_list_t).getVisibility());
        // The hint show_list_t is hidden after 2500 ms of looper time.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, activity.findViewById(R.id.show_list_t).getVisibility());

        renderer.needsInit = false;
        // With an empty box, pause and resume set needsInit; with a non-empty box it stays false.
        controller.pause().resume();
        assertTrue(renderer.needsInit);
        assertEquals(0, activity.mDragRectView.getRect_w());
        renderer.needsInit = false;
        activity.mDragRectView.setRect(5, 5, 50, 50);
        controller.pause().resume();
        assertFalse(renderer.needsInit);
    }
}
