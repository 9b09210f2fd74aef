package com.cysavan.color.video;

import android.content.Context;
import android.opengl.EGLContext;

import com.cysavan.color.AppDirs;
import com.cysavan.color.data.Component;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Rect;

/**
 * Records the camera preview in segments, one file per press of the record button, and keeps
 * each recorded frame's tracked component for the edit screen. The GL thread records and the UI
 * thread reads the segment lists, so they are used under this object's lock.
 */
public class VideoEncoder extends EncoderCore {
    private static final int MAX_DURATION = 10000;
    private static final String SEGMENT_DIR = AppDirs.ROOT_DIR_WITH_SEP + "segment" + File.separator;

    /**
     * The tracked component of every recorded frame, in order (null where nothing was tracked).
     * The edit screen reads it back frame by frame.
     */
    public static List<Component> frameComponents;

    public static class RecordConfig extends Config {
        public RecordConfig(int width, int height, int bitRate, EGLContext eglContext) {
            super(width, height, bitRate, eglContext);
        }
    }

    // Set by the renderer when the segment's first frame is drawn.
    public long startTime;
    private ArrayList<String> segmentPaths = new ArrayList<String>();
    private List<Long> segmentDurations = new ArrayList<Long>();
    private List<Integer> segmentFrames = new ArrayList<Integer>();

    public VideoEncoder(Context context) {
        super(context);
        frameComponents = new ArrayList<Component>();
        new File(SEGMENT_DIR).mkdirs();
    }

    @Override
    protected synchronized String nextOutputPath() {
        String path = SEGMENT_DIR + System.currentTimeMillis() + ".mp4";
        segmentPaths.add(path);
        segmentDurations.add(0L);
        segmentFrames.add(0);
        return path;
    }

    @Override
    public void stopRecording() {
        super.stopRecording();
        updateDuration();
    }

    // Called for every recorded frame: the current segment's duration follows the clock. The
    // segment ends where the total reaches the maximum, and no more frames are taken.
    public void drawFrame() {
        updateDuration();
        if (isMaxDurationReached()) {
            stopRecording();
        }
    }

    // Keeps the frame's tracked component, by its rect at this frame.
    public synchronized void drawSticker(Component component) {
        if (!isRecording()) {
            return;
        }
        Component frame = null;
        if (component != null) {
            frame = new Component();
            frame.rect = component.rect;
        }
        frameComponents.add(frame);
        int last = segmentFrames.size() - 1;
        segmentFrames.set(last, segmentFrames.get(last) + 1);
    }

    private synchronized void updateDuration() {
        int last = segmentDurations.size() - 1;
        if (last >= 0) {
            long left = MAX_DURATION - getVideoRecordingTime();
            segmentDurations.set(last, Math.min(System.currentTimeMillis() - startTime, left));
        }
    }

    // All segments before the last one, in ms: where the last segment starts on the ring.
    public long getVideoRecordingTime() {
        return getVideoDuration() - (segmentDurations.isEmpty() ? 0 : segmentDurations.get(segmentDurations.size() - 1));
    }

    // All segments, the one being recorded included, in ms.
    public synchronized long getVideoDuration() {
        long total = 0;
        for (Long duration : segmentDurations) {
            total += duration;
        }
        return total;
    }

    public int getSegmentCount() {
        return segmentPaths.size();
    }

    // Drops the last segment: its file and the components of its frames.
    public synchronized void deleteLastSegment() {
        int last = segmentPaths.size() - 1;
        new File(segmentPaths.remove(last)).delete();
        segmentDurations.remove(last);
        int frames = segmentFrames.remove(last);
        for (int i = 0; i < frames; i++) {
            frameComponents.remove(frameComponents.size() - 1);
        }
    }

    public boolean isMaxDurationReached() {
        return getVideoDuration() >= MAX_DURATION;
    }

    public boolean canRecord() {
        return !isMaxDurationReached();
    }

    public ArrayList<String> getSegmentPaths() {
        return segmentPaths;
    }

    // No target is known when the screen opens.
    public Rect getTrackingRect() {
        return new Rect();
    }
}
