/*
 * GL renderer for the camera preview that also drives object tracking and video recording.
 * onSurfaceCreated builds a texture and SurfaceTexture and hands it to the camera handler; each
 * onDrawFrame latches the newest camera image, turns the tracker's latest contour into a screen
 * rectangle for the UI handler, starts, resumes or stops the encoder to match the recording flag,
 * then feeds and draws the frame. The inner FrameProcessor thread takes camera bytes through
 * onFrame, runs the native tracker on a grey crop and writes trackingResults under the renderer's
 * lock, which onDrawFrame also holds while reading.
 */
package com.cysavan.color.activity;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;

import com.cysavan.color.AppDirs;
import com.cysavan.color.core.TrackerWrapper;
import com.cysavan.color.data.Component;
import com.cysavan.color.data.TrackingResultType;
import com.cysavan.color.gl.AndroidGlContext;
import com.cysavan.color.gl.GlRenderer;
import com.cysavan.color.video.VideoEncoder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.and.lib.util.SystemOut;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;

class TrackingRenderer implements GLSurfaceView.Renderer {
    /**
     * Encoder state seen by the render thread: STOPPED means no session, RECORDING means frames
     * are being encoded, RESUME means a session outlived a surface rebuild and needs the new EGL
     * context.
     */
    public static final int STATE_STOPPED = 0;
    public static final int STATE_RECORDING = 1;
    public static final int STATE_RESUME = 2;
    private SurfaceTexture surfaceTexture;
    private VideoRecordActivity.CameraHandler cameraHandler;
    private Handler handler;
    private GlRenderer glRenderer;
    private VideoEncoder recorder;
    private int textureId, recordState;
    private final float[] transformMatrix = new float[16];

    private Component currentComponent;
    private boolean recording;
    public TrackerWrapper tracker;
    public boolean trackingPaused;
    /**
     * One-slot rect array passed to the native tracker; setTrackingRect puts the user's box in
     * slot 0.
     */
    public Rect[] rects = new Rect[1];
    private Rect currentRect;
    /*目标物轮廓坐标*/
    public TrackingResultType[] trackingResults;
    public FrameProcessor processor;
    /**
     * While true, the worker creates and initializes the tracker on its next frame and restarts
     * the frame count at zero.
     */
    public boolean needsInit = true;
    private Point topLeft = new Point();
    private Point bottomRight = new Point();
    /*rect信息是否已经更新*/
    public boolean rectUpdated;
    /*判断追踪结果是否被初始化*/
    public boolean resultsInitialized;
    private Context context;

    public TrackingRenderer(Context context, VideoRecordActivity.CameraHandler cameraHandler, Handler handler,
                            VideoEncoder recorder) {
        this.cameraHandler = cameraHandler;
        this.handler = handler;
        this.recorder = recorder;
        this.context = context;
        textureId = -1;
        recordState = -1;
        recording = false;
        // The FrameProcessor constructor starts its daemon thread, so the worker runs from
        // construction on.
        processor = new FrameProcessor();
    }

    public void initTracker() {
        if (tracker == null) {
            tracker = new TrackerWrapper();
        }
        tracker.trackerInit(AppDirs.XML_DIR);
    }

    /**
     * Frees the SurfaceTexture and GL renderer and nulls them; onSurfaceCreated must run again
     * before the next onDrawFrame, which dereferences both.
     */
    public void release() {
        if (surfaceTexture != null) {
            SystemOut.print("renderer pausing -- releasing SurfaceTexture");
            surfaceTexture.release();
            surfaceTexture = null;
        }
        if (glRenderer != null) {
            glRenderer.release(false);
            glRenderer = null;
        }

    }

    /**
     * Stops the worker loop by clearing running under the processor's monitor, the same monitor
     * run holds while waiting.
     */
    public void stopWorker() {
        if (processor != null) {
            // Wakes the worker if it is waiting for a frame, so it exits without one.
            synchronized (processor) {
                processor.running = false;
                processor.notify();
            }
        }
    }

    public void setRecording(boolean isRecording) {
        SystemOut.print("changeRecordingState: was " + recording + " now " + isRecording);
        recording = isRecording;
    }

    public void setTrackingRect(Rect rect) {
        // The rect is stored before the flag is raised, so the worker never takes the flag with
        // the old rect.
        rects[0] = rect;
        rectUpdated = true;
    }

    /**
     * Replaces the rect and tracking result with fresh empty objects and zeroes the frame count;
     * raising resultsInitialized keeps onDrawFrame from repeating this every frame.
     */
    public void resetTracking() {
        resultsInitialized = true;
        if (rects == null)
            rects = new Rect[1];
        rects[0] = new Rect();
        if (processor != null)
            processor.frameCount = 0;
        if (trackingResults == null)
            trackingResults = new TrackingResultType[1];
        trackingResults[0] = new TrackingResultType();

    }

    public int getRecordState() {
        return recordState;
    }

    public boolean isRecording() {
        return recording;
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        SystemOut.print("onSurfaceCreated");
        // The surface can be rebuilt while an encoding session is still open; that case becomes
        // STATE_RESUME, so the next frame only swaps the shared EGL context instead of starting
        // over.
        recording = recorder.isRecording();
        if (recording) {
            recordState = STATE_RESUME;
        } else {
            recordState = STATE_STOPPED;
        }
        glRenderer = new GlRenderer(new AndroidGlContext(context));
        textureId = glRenderer.createTexture();
        surfaceTexture = new SurfaceTexture(textureId);
        // The SurfaceTexture goes to the camera thread through its handler, which is how the
        // camera side gets the texture to fill.
        cameraHandler.sendMessage(cameraHandler.obtainMessage(VideoRecordActivity.CameraHandler.MSG_SET_SURFACE_TEXTURE, surfaceTexture));
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        SystemOut.print("onSurfaceChanged " + width + "x" + height);
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        // Latches the latest camera image into the texture before anything reads, encodes or draws
        // it.
        surfaceTexture.updateTexImage();

        // Reading under the renderer's lock pairs with the worker fetching results under the same
        // lock, so a result is not taken while it is being written.
        synchronized (this) {
            if (trackingResults != null && trackingResults.length > 0 &&
                    trackingResults[0] != null) {
                currentComponent = trackingResults[0].m_self;
            }
        }
        if (currentComponent != null) {
            try {
                // Contour points 0 and 2 are used as opposite corners; for example x 40 and 120
                // with y 30 and 90 give Rect(40, 30, 80, 60) in image coordinates, which is then
                // rotated to screen orientation and scaled by mRatio.
                topLeft.x = currentComponent.contour_x[0];
                topLeft.y = currentComponent.contour_y[0];
                bottomRight.x = currentComponent.contour_x[2];
                bottomRight.y = currentComponent.contour_y[2];
                currentRect = new Rect(topLeft, bottomRight);
                currentRect = VideoRecordActivity.rotateRectImage2Screen(currentRect,
                        VideoRecordActivity.mRect.width, VideoRecordActivity.ori);
                currentRect = VideoRecordActivity.getScaleRect(currentRect, VideoRecordActivity.mRatio);
                currentComponent.rect = currentRect;
                // While tracking is paused the rect is still computed and stored on the component
                // but not sent to the UI.
                if (!trackingPaused) {
                    Message message = handler.obtainMessage();
                    message.what = VideoRecordActivity.RefreshRect;
                    message.obj = currentRect;
                    handler.sendMessageDelayed(message, 10);
                }
            } catch (Exception ex) {
            }
        }
        if (recording) {
            // Transitions run on the GL thread because the encoder is given this thread's current
            // EGL context: a stopped recorder is started with a videoWH by videoWH config and
            // bitRate, a resumed one only gets the new context.
            switch (recordState) {
                case STATE_STOPPED:
                    SystemOut.print("START recording");
                    // 第一帧
                    recorder.startTime = System.currentTimeMillis();
                    // start recording
                    recorder.startRecording(new VideoEncoder.RecordConfig(VideoRecordActivity.videoWH, VideoRecordActivity.videoWH,
                            VideoRecordActivity.bitRate, EGL14.eglGetCurrentContext()));
                    recordState = STATE_RECORDING;
                    break;
                case STATE_RESUME:
                    SystemOut.print("RESUME recording");
                    recorder.updateSharedContext(EGL14.eglGetCurrentContext());
                    recordState = STATE_RECORDING;
                    break;
            }
            if (recorder.isRecording()) {
                recorder.drawFrame();
                // ****绘制贴纸****
                recorder.drawSticker(currentComponent);
                handler.sendEmptyMessageDelayed(VideoRecordActivity.RefreshDonutProgress, 10);
            }
        } else {
            // When the flag drops, a started or resumed session is stopped once and the state
            // returns to STOPPED.
            switch (recordState) {
                case STATE_RECORDING:
                case STATE_RESUME:
                    SystemOut.print("STOP recording");
                    recorder.stopRecording();
                    recordState = STATE_STOPPED;
                    break;
            }
        }
        recorder.setTextureId(textureId);
        recorder.frameAvailable(surfaceTexture);
        surfaceTexture.getTransformMatrix(transformMatrix);
        // ****渲染出来****
        glRenderer.drawFrame(textureId, transformMatrix);
        // resultsInitialized starts false, so the first frame creates the empty rect and result
        // slots that the worker and this method read.
        if (!resultsInitialized) {
            resetTracking();
        }
    }

    /**
     * Single worker thread that runs the tracker off the GL and camera threads; onFrame hands it
     * one frame at a time and wakes it.
     */
    class FrameProcessor extends Thread {
        private Object lock = new Object();
        /*是否在运行*/
        private boolean running = true;
        /*是否有帧数据*/
        private boolean frameReady = false;
        private int orientation;
        private byte[] frameData;
        private Mat grayFrame = new Mat();
        /**
         * Frame index passed to the tracker; it advances only when results are fetched, that is,
         * while tracking is not paused.
         */
        public int frameCount = 0;

        public FrameProcessor() {
            setDaemon(true);
            start();
        }

        public void clearFrame() {
            frameData = null;
        }

        @Override
        public void run() {
            // The whole loop holds this thread's own monitor; wait releases it so onFrame and
            // stopWorker can enter and notify.
            synchronized (this) {
                setName("ProcessWorker");
                while (running) {
                    while (!frameReady && running) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                        }
                    }
                    if (!running) {
                        break;
                    }
                    frameReady = false;
                    synchronized (lock) {
                        // Raw camera bytes go into the shared preview Mat, while tracking reads a
                        // crop of the shared grey Mat bounded by mRect.
                        VideoRecordActivity.curPreviewMat.put(0, 0, frameData);
                        if (VideoRecordActivity.mRect != null) {
                            /*将截图处理成灰白图，用于给图像追踪使用*/
                            grayFrame = VideoRecordActivity.curPreviewGray.submat(VideoRecordActivity.mRect);
                            /*初始化追踪器*/
                            if (needsInit) {
                                needsInit = false;
                                frameCount = 0;
                                initTracker();
                            }
                            /*当bounding box改变的时候，使用用户添加的Rect*/
                            if (rectUpdated) {
                                rectUpdated = false;
                                // Because rectUpdated is cleared first, the user's box reaches the
                                // tracker for exactly one frame; later frames pass zeroRect.
                                tracker.trackerProcessFrame(frameCount, grayFrame.getNativeObjAddr(), orientation, rects);
                            } else {
                                /*当bounding box没有更新的时候，表示是移动目标，这时候定义一个零矩形*/
                                tracker.trackerProcessFrame(frameCount, grayFrame.getNativeObjAddr(), orientation, VideoRecordActivity.zeroRect);
                            }
                            if (!trackingPaused) {
                                /*获得追踪的结果，存入trackingResults中*/
                                synchronized (TrackingRenderer.this) {
                                    tracker.trackerGetTrackingResult(trackingResults);
                                }
                                frameCount++;
                            }
                        }
                        yield();
                    }
                }

            }
        }

        /**
         * Takes camera bytes and orientation; a frame is accepted only when tracking is not paused
         * and the worker is blocked in wait, otherwise it is dropped.
         */
        final void onFrame(byte[] data, int ori) {
            frameReady = false;
            if (!trackingPaused) {
                System.out.println("camera running " + getState());
                // WAITING is the thread state wait() leaves the worker in, so this checks that it
                // is idle between frames.
                if (getState() == State.WAITING) {
                    frameData = data;
                    frameReady = true;
                    orientation = ori;
                    synchronized (this) {
                        notify();
                    }
                }
            }
        }
    }
}
