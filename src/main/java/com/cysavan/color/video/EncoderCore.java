/*
 * startRecording asks the subclass for an output path and posts prepare to a new HandlerThread.
 * Each frameAvailable call on the drawing thread posts one drawFrame. stopRecording posts finish
 * and quits the looper safely, so frames already queued are encoded before the file is closed. One
 * looper runs all of these tasks, so prepare, frames, context moves and finish never overlap, and
 * the codec, muxer and EGL fields are touched only there. The drawing thread hands over the
 * texture id, the filter name, and per frame the transform matrix, timestamp and sticker rect.
 */
package com.cysavan.color.video;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import com.cysavan.color.gl.AndroidGlContext;
import com.cysavan.color.gl.GlRenderer;

import java.nio.ByteBuffer;

import org.opencv.core.Rect;

/**
 * Records what the screen's GL thread draws into an MP4. Each recording runs on its own encoder
 * thread with an EGL context shared with the screen's, so the screen's textures can be drawn into
 * the H.264 encoder's input surface; the encoded stream is written with MediaMuxer. Failures on
 * the encoder thread are logged and the recording goes on without output.
 */
public abstract class EncoderCore {
    private static final String TAG = "EncoderCore";
    private static final String MIME_TYPE = "video/avc";
    /**
     * Only declared in the format; the real timing of samples comes from each frame's presentation
     * timestamp.
     */
    private static final int FRAME_RATE = 30;
    /**
     * Asks eglChooseConfig for a config whose surfaces the video encoder can take as input.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    /**
     * Size, bit rate and the GL context of the thread that draws the frames.
     */
    public static class Config {
        public final int width;
        public final int height;
        public final int bitRate;
        public final EGLContext eglContext;

        public Config(int width, int height, int bitRate, EGLContext eglContext) {
            this.width = width;
            this.height = height;
            this.bitRate = bitRate;
            this.eglContext = eglContext;
        }
    }

    protected Context context;
    // The filter the recorded frames are drawn with.
    protected volatile String filterName = "Normal";
    /**
     * Set on the caller's thread, so isRecording changes at once, before the encoder thread has
     * run prepare or finish.
     */
    private volatile boolean recording;
    /**
     * Read when the frame is drawn on the encoder thread, so the latest value set is the one used.
     */
    private volatile int textureId;
    private HandlerThread thread;
    private Handler handler;

    // Owned by the encoder thread.
    private Config config;
    private MediaCodec codec;
    private MediaMuxer muxer;
    private Surface inputSurface;
    private int trackIndex;
    private boolean muxerStarted;
    /**
     * Reused for every dequeued buffer; drainEncoder reads it right after each dequeue.
     */
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    /**
     * Starting at the NO_ values lets releaseEgl run before any setup and skip the destroy calls.
     */
    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    private GlRenderer glRenderer;

    protected EncoderCore(Context context) {
        this.context = context;
    }

    // The file this recording is written to, asked once per startRecording.
    protected abstract String nextOutputPath();

    // The rect the stickers of the coming frame are placed at, taken on the caller's thread.
    protected Rect frameRect() {
        return null;
    }

    // Draws over the frame on the encoder thread, after the frame itself.
    protected void drawStickers(Rect rect) {
    }

    public void startRecording(final Config config) {
        // Taken on the caller's thread, so the subclass's bookkeeping for the new file happens now
        // and not later on the encoder thread.
        final String path = nextOutputPath();
        // prepare is posted before any frame can be posted, and the looper runs tasks in order, so
        // frames never reach drawFrame before prepare.
        recording = true;
        thread = new HandlerThread("VideoEncoder");
        thread.start();
        handler = new Handler(thread.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                prepare(config, path);
            }
        });
    }

    public void stopRecording() {
        // Clearing the flag here, on the caller's thread, stops the subclass from counting frames
        // at once, even though finish runs later.
        recording = false;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
            // quitSafely lets tasks already posted run first, finish included, and then ends the
            // thread.
            thread.quitSafely();
            // With handler null, frameAvailable drops later frames and a second stop does nothing.
            handler = null;
            thread = null;
        }
    }

    public boolean isRecording() {
        return recording;
    }

    // The drawing thread's GL context was recreated: move the encoder onto the new one.
    public void updateSharedContext(final EGLContext sharedContext) {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The old context, surface and renderer are released and new ones are
                        // built on the same encoder input surface, so the recording goes on in the
                        // same file.
                        releaseEgl();
                        setupEgl(sharedContext);
                    } catch (Exception e) {
                        Log.e(TAG, "cannot move to the new GL context", e);
                    }
                }
            });
        }
    }

    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    // Called on the drawing thread after each frame: the encoder draws the same texture.
    public void frameAvailable(SurfaceTexture surfaceTexture) {
        if (handler == null) {
            return;
        }
        // A new array is made per frame because the posted task runs later, after the drawing
        // thread may have updated the texture again.
        final float[] matrix = new float[16];
        surfaceTexture.getTransformMatrix(matrix);
        // The timestamp and rect are read now, on the drawing thread, so they belong to the frame
        // the texture currently holds.
        final long timestamp = surfaceTexture.getTimestamp();
        final Rect rect = frameRect();
        handler.post(new Runnable() {
            @Override
            public void run() {
                drawFrame(matrix, timestamp, rect);
            }
        });
    }

    private void prepare(Config config, String path) {
        this.config = config;
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, config.width, config.height);
            // Surface color format means input frames arrive through the surface made by
            // createInputSurface, not through input buffers.
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            format.setInteger(MediaFormat.KEY_BIT_RATE, config.bitRate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
            // One key frame every second.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            codec = MediaCodec.createEncoderByType(MIME_TYPE);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // createInputSurface must come after configure and before start.
            inputSurface = codec.createInputSurface();
            codec.start();
            // The muxer gets its track only when the encoder reports its output format in
            // drainEncoder.
            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            trackIndex = -1;
            muxerStarted = false;
            // EGL setup needs inputSurface, so it comes last. If an earlier step throws,
            // glRenderer stays null and drawFrame skips every frame.
            setupEgl(config.eglContext);
        } catch (Exception e) {
            Log.e(TAG, "cannot start the encoder for " + path, e);
        }
    }

    private void setupEgl(EGLContext sharedContext) {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGL14.eglInitialize(eglDisplay, version, 0, version, 1);
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        EGL14.eglChooseConfig(eglDisplay, attributes, 0, configs, 0, 1, count, 0);
        int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        // Sharing the drawing thread's context makes its textures, textureId among them, usable
        // here.
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], sharedContext, contextAttributes, 0);
        // The window surface draws straight into the encoder's input.
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], inputSurface, new int[] {EGL14.EGL_NONE}, 0);
        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
        // The renderer is built after the context is made current, so its GL objects belong to
        // this context.
        glRenderer = new GlRenderer(new AndroidGlContext(context));
    }

    private void drawFrame(float[] matrix, long timestamp, Rect rect) {
        if (glRenderer == null) {
            return;
        }
        try {
            // Non-blocking drain of output from earlier frames, so the encoder has free output
            // buffers for this one.
            drainEncoder(false);
            // The new context's viewport must match the encoder size, not the screen's.
            GLES20.glViewport(0, 0, config.width, config.height);
            // The filter is set again on every frame, so a change made during recording applies
            // from the next frame.
            glRenderer.getFilterController().setFilter(filterName);
            glRenderer.drawFrame(textureId, matrix);
            drawStickers(rect);
            // The SurfaceTexture timestamp, in nanoseconds, becomes the presentation time of the
            // encoded sample.
            EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, timestamp);
            // Swapping the buffers submits the frame to the encoder.
            EGL14.eglSwapBuffers(eglDisplay, eglSurface);
        } catch (Exception e) {
            Log.e(TAG, "cannot encode a frame", e);
        }
    }

    // Moves the encoded output into the muxer. At the end it waits for the end of stream, giving
    // up after about a second without output.
    private void drainEncoder(boolean end) {
        if (end) {
            codec.signalEndOfInputStream();
        }
        int idle = 0;
        while (true) {
            // The timeout is 10000 µs, that is 10 ms per poll.
            int index = codec.dequeueOutputBuffer(bufferInfo, 10000);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // When not ending, the drain stops at the first empty poll. When ending, it keeps
                // polling, and 100 empty polls of 10 ms each make about one second.
                if (!end || ++idle > 100) {
                    break;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The muxer takes its track from this format, and the track must be added before
                // start.
                trackIndex = muxer.addTrack(codec.getOutputFormat());
                muxer.start();
                muxerStarted = true;
            } else if (index >= 0) {
                ByteBuffer data = codec.getOutputBuffer(index);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // Sent with the format change already.
                    bufferInfo.size = 0;
                }
                // Data that arrives before the muxer has started is dropped.
                if (bufferInfo.size != 0 && muxerStarted) {
                    // The buffer's position and limit are set to the valid bytes before they are
                    // written.
                    data.position(bufferInfo.offset);
                    data.limit(bufferInfo.offset + bufferInfo.size);
                    muxer.writeSampleData(trackIndex, data, bufferInfo);
                }
                // Each output buffer goes back to the codec, whether or not it was written.
                codec.releaseOutputBuffer(index, false);
                // The end-of-stream flag comes only after signalEndOfInputStream, so only the
                // final drain leaves here.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }
    }

    private void finish() {
        try {
            if (codec != null) {
                // If draining fails, the second try block below still releases everything.
                drainEncoder(true);
            }
        } catch (Exception e) {
            Log.e(TAG, "cannot finish the recording", e);
        }
        try {
            // The EGL surface wraps inputSurface, so it is destroyed before the codec and the
            // surface are released.
            releaseEgl();
            if (codec != null) {
                codec.stop();
                codec.release();
            }
            if (inputSurface != null) {
                inputSurface.release();
            }
            if (muxer != null) {
                // The muxer is stopped only if it was started, because MediaMuxer.stop throws when
                // it never started.
                if (muxerStarted) {
                    muxer.stop();
                }
                muxer.release();
            }
        } catch (Exception e) {
            Log.e(TAG, "cannot release the encoder", e);
        }
        // The fields are cleared so that a later prepare begins fresh.
        codec = null;
        muxer = null;
        inputSurface = null;
    }

    private void releaseEgl() {
        if (glRenderer != null) {
            // The renderer is released while its context is still current.
            glRenderer.release(true);
            glRenderer = null;
        }
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            // The context and surface are unbound before they are destroyed.
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
            EGL14.eglDestroyContext(eglDisplay, eglContext);
        }
        eglSurface = EGL14.EGL_NO_SURFACE;
        eglContext = EGL14.EGL_NO_CONTEXT;
    }
}
