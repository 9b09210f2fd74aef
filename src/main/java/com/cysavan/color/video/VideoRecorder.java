/*
 * An EncoderCore subclass for composed clips: the edit screen sets the current frame's component,
 * the sticker list and the filter, and then feeds frames through frameAvailable. frameRect is read
 * on the drawing thread when a frame is posted, and drawStickers draws on the encoder thread with
 * that captured rect. Every recording targets the same output path.
 */
package com.cysavan.color.video;

import android.content.Context;
import android.opengl.EGLContext;

import com.cysavan.color.AppDirs;
import com.cysavan.color.data.ARComponent;
import com.cysavan.color.data.Component;

import java.io.File;
import java.util.List;

import org.opencv.core.Rect;

/**
 * Records the composed pass of the edit screen into COMPOSE_VIDEO_PATH: each frame of the clip
 * with the chosen filter and the effect's stickers placed at that frame's tracked rect.
 */
public class VideoRecorder extends EncoderCore {

    public static class EncoderConfig extends Config {
        public EncoderConfig(int width, int height, int bitRate, EGLContext eglContext) {
            super(width, height, bitRate, eglContext);
        }
    }

    /**
     * Volatile because it is written by the edit screen and read when frames are posted.
     */
    private volatile Component component;
    private volatile List<ARComponent> components;
    /**
     * Keeps the folder creation to once per instance.
     */
    private boolean prepared;

    public VideoRecorder(Context context) {
        super(context);
    }

    // Makes sure the output folder exists before the first recording.
    public void prepare() {
        if (!prepared) {
            new File(AppDirs.COMPOSE_VIDEO_PATH).getParentFile().mkdirs();
            prepared = true;
        }
    }

    @Override
    protected String nextOutputPath() {
        // The same path is returned each time, with no per-recording bookkeeping.
        return AppDirs.COMPOSE_VIDEO_PATH;
    }

    public void setComponent(Component component) {
        this.component = component;
    }

    public void setComponents(List<ARComponent> components) {
        this.components = components;
    }

    public void setFilterName(String filterName) {
        this.filterName = filterName;
    }

    @Override
    protected Rect frameRect() {
        // The volatile field is read once, so the null check and the use see the same object.
        Component current = component;
        return current != null ? current.rect : null;
    }

    @Override
    protected void drawStickers(Rect rect) {
        // The list is read once into a local, so it cannot change between the null check and the
        // loop.
        List<ARComponent> list = components;
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                ARComponent arComponent = list.get(i);
                if (arComponent != null && arComponent.getArView() != null) {
                    // Stickers are drawn in list order, so later ones are drawn over earlier ones,
                    // and entries that are null or have no view are skipped.
                    arComponent.getArView().draw(arComponent, rect);
                }
            }
        }
    }
}
