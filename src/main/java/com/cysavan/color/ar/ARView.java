package com.cysavan.color.ar;

import android.opengl.GLES20;

import com.cysavan.animation.Keyframe;
import com.cysavan.animation.KeyframeSequence;
import com.cysavan.color.data.ARComponent;
import com.cysavan.color.data.ARFrame;
import com.cysavan.color.gl.GlRenderer;
import com.hsar.pub.NativeTexture;

import java.io.File;
import java.nio.FloatBuffer;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

import org.opencv.core.Rect;

import HSAR.TextureCache;

/**
 * A sticker drawn over the video as a textured quad. Its images come from the component's frames
 * (one keyframe each, the keyframe's tag naming the image) or from one image path. The quad is
 * placed against the tracked rect or the whole view, and the current keyframe's weight is its
 * alpha. Drawing must happen on a thread with a GL context.
 */
public class ARView {
    private static final String VERTEX_SHADER =
            "attribute vec2 aPosition;\n" +
            "attribute vec2 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_Position = vec4(aPosition, 0.0, 1.0);\n" +
            "    vTexCoord = aTexCoord;\n" +
            "}\n";
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "uniform float uAlpha;\n" +
            "void main() {\n" +
            "    vec4 color = texture2D(sTexture, vTexCoord);\n" +
            "    gl_FragColor = vec4(color.rgb, color.a * uAlpha);\n" +
            "}\n";
    // Image top row first: bottom-left, bottom-right, top-left, top-right.
    private static final float[] TEX_COORDS = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};

    public boolean fullScreen;
    public boolean followTarget;
    public KeyframeSequence animation = new KeyframeSequence();

    // The side of the square view in pixels, the space tracked rects are given in.
    private int viewSize;
    private Vector<String> imagePaths = new Vector<String>();
    private Vector<NativeTexture> textures;
    // TextureCache.releaseCount when the textures were loaded.
    private int cacheReleases;
    // Used as is while the animation has no keyframes: weight 1, scale 1.
    private Keyframe still = new Keyframe();
    private float[] vertices = new float[8];
    private FloatBuffer vertexBuffer = GlRenderer.floatBuffer(vertices);
    private FloatBuffer texCoordBuffer = GlRenderer.floatBuffer(TEX_COORDS);
    private int program;

    public ARView() {
        // Frames blend into each other, so weights fade and positions move smoothly.
        animation.setInterpolate(true);
    }

    public static ARView create(int viewSize, ARComponent component, String effectPath) {
        ARView view = new ARView();
        view.setViewSize(viewSize);
        view.followTarget = true;
        if (component.frames != null) {
            for (int i = 0; i < component.frames.size(); i++) {
                ARFrame frame = component.frames.get(i);
                view.imagePaths.add(effectPath + File.separator + frame.image);
                Keyframe keyframe = new Keyframe();
                keyframe.x = frame.x;
                keyframe.y = frame.y;
                keyframe.scale = frame.scale;
                keyframe.angle = frame.angle;
                keyframe.weight = frame.weight;
                keyframe.duration = frame.duration;
                keyframe.tag = i;
                view.animation.keyframes.add(keyframe);
            }
        }
        return view;
    }

    public void setImagePath(String path) {
        imagePaths.clear();
        imagePaths.add(path);
        textures = null;
    }

    // The GL context is new: the shader program of the old one is gone.
    public void onContextCreated() {
        program = 0;
    }

    public void setViewSize(int viewSize) {
        this.viewSize = viewSize;
    }

    // Drawn on its own, with no component: it covers the whole view.
    public void drawFrame(GL10 gl) {
        draw(null, null);
    }

    /**
     * rect is the tracked target in view pixels, or null when there is none.
     */
    public void draw(ARComponent component, Rect rect) {
        if (component != null && component.appear_by_track && rect == null) {
            return;
        }
        if (textures == null || cacheReleases != TextureCache.releaseCount) {
            cacheReleases = TextureCache.releaseCount;
            textures = TextureCache.loadTextures(imagePaths);
        }
        if (textures == null || textures.isEmpty()) {
            return;
        }
        Keyframe keyframe = animation.keyframes.isEmpty() ? still : animation.advance(still);

        float size = viewSize;
        float px = 0, py = 0, ax = 0, ay = 0, w = size, h = size, angle = 0;
        if (!fullScreen && component != null) {
            // The box the component's fractions refer to: the tracked rect, or the whole view.
            boolean onRect = followTarget && rect != null;
            float bx = onRect ? rect.x : 0;
            float by = onRect ? rect.y : 0;
            float bw = onRect ? rect.width : size;
            float bh = onRect ? rect.height : size;
            w = component.scale_w * (component.scale_by_track ? bw : size) * keyframe.scale;
            h = component.scale_h * (component.scale_by_track ? bh : size) * keyframe.scale;
            px = bx + (component.position_x + keyframe.x) * bw;
            py = by + (component.position_y + keyframe.y) * bh;
            ax = component.anchor_x;
            ay = component.anchor_y;
            angle = keyframe.angle;
        }
        // Corners around the anchor point, in view pixels (y down), rotated by the keyframe's
        // angle, then turned into GL coordinates (y up).
        float[] corners = {-ax * w, (1 - ay) * h, (1 - ax) * w, (1 - ay) * h, -ax * w, -ay * h, (1 - ax) * w, -ay * h};
        double radians = Math.toRadians(angle);
        float cos = (float) Math.cos(radians), sin = (float) Math.sin(radians);
        for (int i = 0; i < 4; i++) {
            float cx = corners[i * 2], cy = corners[i * 2 + 1];
            float x = px + cx * cos - cy * sin;
            float y = py + cx * sin + cy * cos;
            vertices[i * 2] = x / size * 2f - 1f;
            vertices[i * 2 + 1] = 1f - y / size * 2f;
        }
        vertexBuffer.put(vertices).position(0);

        if (program == 0) {
            program = GlRenderer.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        }
        int positionLoc = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoordLoc = GLES20.glGetAttribLocation(program, "aTexCoord");
        NativeTexture texture = textures.get(keyframe.tag % textures.size());

        GLES20.glUseProgram(program);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.mTextureID);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uAlpha"), keyframe.weight);
        GLES20.glEnableVertexAttribArray(positionLoc);
        GLES20.glVertexAttribPointer(positionLoc, 2, GLES20.GL_FLOAT, false, 8, vertexBuffer);
        GLES20.glEnableVertexAttribArray(texCoordLoc);
        GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT, false, 8, texCoordBuffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionLoc);
        GLES20.glDisableVertexAttribArray(texCoordLoc);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glUseProgram(0);
    }
}
