/*
 * Plays a video Uri onto the view's own surface through one MediaPlayer. The player is made only
 * once a Uri and a surface both exist: whichever of startWithUri and onSurfaceTextureAvailable
 * comes last calls openVideo. The public controls and the player callbacks share currentState. A
 * pause asked for before preparation ends is kept as STATE_PAUSED, so onPrepared does not start
 * playback and resume starts it later. Losing the surface releases the player and turns playing
 * back into preparing, so a new surface opens the video again.
 */
package com.cysavan.color.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

/**
 * TextureView that plays a video Uri with a MediaPlayer. Playback is opened once the view's
 * SurfaceTexture is available; until then startWithUri, pause and resume only change the state.
 */
public class MyTextureView extends TextureView implements TextureView.SurfaceTextureListener,
        MediaPlayer.OnPreparedListener {
    // The screens read these values: 0 and 1 mean not started yet, 4 paused.
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_PAUSED = 4;

    private MediaPlayer mediaPlayer;
    private Surface surface;
    private Uri uri;
    private boolean loop;
    /**
     * Set only by onPrepared and cleared on each release, so resume calls start only on a prepared
     * player.
     */
    private boolean prepared;
    private int currentState = STATE_IDLE;

    public MyTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(loop);
        }
    }

    public void startWithUri(Uri uri) {
        this.uri = uri;
        currentState = STATE_PREPARING;
        if (surface != null) {
            openVideo();
        }
    }

    // A pause before the player is ready is kept: the video then waits for resume.
    public void pause() {
        // The player is touched only in STATE_PLAYING, where onPrepared has created and started
        // it; in the other states it may still be preparing or null.
        if (currentState == STATE_PLAYING) {
            mediaPlayer.pause();
        }
        if (currentState != STATE_IDLE) {
            currentState = STATE_PAUSED;
        }
    }

    public void resume() {
        if (currentState != STATE_PAUSED) {
            return;
        }
        if (prepared) {
            mediaPlayer.start();
            currentState = STATE_PLAYING;
        } else {
            // Not prepared yet: back to PREPARING, so the pending onPrepared or the next openVideo
            // starts playback.
            currentState = STATE_PREPARING;
        }
    }

    public void stopPlayback() {
        releasePlayer();
        uri = null;
        currentState = STATE_IDLE;
    }

    public int getCurrentState() {
        return currentState;
    }

    private void openVideo() {
        releasePlayer();
        // A pause made before the surface arrived survives the reopen, so onPrepared holds the
        // video until resume.
        if (currentState != STATE_PAUSED) {
            currentState = STATE_PREPARING;
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setSurface(surface);
        mediaPlayer.setLooping(loop);
        try {
            mediaPlayer.setDataSource(getContext(), uri);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            // After a failed source the state is idle, so pause and resume do nothing until
            // startWithUri is called again.
            currentState = STATE_IDLE;
        }
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (currentState == STATE_PAUSED) {
            return;
        }
        mp.start();
        currentState = STATE_PLAYING;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        surface = new Surface(surfaceTexture);
        if (uri != null) {
            openVideo();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        releasePlayer();
        if (currentState == STATE_PLAYING) {
            currentState = STATE_PREPARING;
        }
        surface.release();
        surface = null;
        // Returning true lets TextureView release the SurfaceTexture; the Surface made from it has
        // already been released above.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
