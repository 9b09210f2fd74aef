/*
 * Renders each camera or video frame through a shader program built lazily inside drawFrame.
 * FilterController only records which fragment shader is wanted; drawFrame compares that with
 * programShader and builds a new program from res/raw when they differ. The crop comes from
 * ViewportHelper and the texture transform from the caller on every frame. release forgets the
 * program so that the next drawFrame builds it again. The static createProgram and floatBuffer
 * also serve ARView.
 */
package com.cysavan.color.gl;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import com.cysavan.color.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws an external OES texture (camera or decoded video) as a full-screen quad through the
 * current filter's fragment shader. Every call must be made on a thread with a GL context.
 */
public class GlRenderer {
    private static final String TAG = "GlRenderer";

    /**
     * The corner order bottom-left, bottom-right, top-left, top-right draws the quad as a triangle
     * strip; the texture coordinates in drawFrame follow the same order.
     */
    private static final float[] VERTICES = {
            -1f, -1f,
            1f, -1f,
            -1f, 1f,
            1f, 1f,
    };

    private AndroidGlContext glContext;
    private FilterController filterController = new FilterController();
    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;
    private int program;
    /**
     * -1 matches no resource id, so the first drawFrame always compiles.
     */
    private int programShader = -1;
    private int positionLoc, texCoordLoc, texMatrixLoc;

    public GlRenderer(AndroidGlContext glContext) {
        this.glContext = glContext;
        vertexBuffer = floatBuffer(VERTICES);
        texCoordBuffer = floatBuffer(new float[8]);
    }

    public FilterController getFilterController() {
        return filterController;
    }

    /**
     * Must run on the GL thread; the new texture stays bound to the OES target on return.
     */
    public int createTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }

    public void drawFrame(int textureId, float[] transformMatrix) {
        // A filter chosen since the last frame is compiled here, on the drawing thread.
        int shader = filterController.shader;
        if (shader != programShader) {
            if (program != 0) {
                // The old program is deleted before it is replaced, so switching filters does not
                // pile up programs.
                GLES20.glDeleteProgram(program);
            }
            program = createProgram(glContext.readRawText(R.raw._vertex_shader), glContext.readRawText(shader));
            programShader = shader;
            // Locations belong to a program, so they are looked up again for each new one.
            positionLoc = GLES20.glGetAttribLocation(program, "aPosition");
            texCoordLoc = GLES20.glGetAttribLocation(program, "aTextureCoord");
            texMatrixLoc = GLES20.glGetUniformLocation(program, "uTexMatrix");
        }

        // The texture is cut by the crop offsets on each side, in display orientation (before the
        // SurfaceTexture's transform).
        float x0 = ViewportHelper.cropX, y0 = ViewportHelper.cropY;
        // Example: a cropX of 0.125 samples x from 0.125 to 0.875, the middle 75% of the width.
        float x1 = 1f - x0, y1 = 1f - y0;
        texCoordBuffer.put(new float[] {x0, y0, x1, y0, x0, y1, x1, y1}).position(0);

        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glUniformMatrix4fv(texMatrixLoc, 1, false, transformMatrix, 0);
        GLES20.glEnableVertexAttribArray(positionLoc);
        // The stride is 8 bytes: two floats of four bytes for each vertex.
        GLES20.glVertexAttribPointer(positionLoc, 2, GLES20.GL_FLOAT, false, 8, vertexBuffer);
        GLES20.glEnableVertexAttribArray(texCoordLoc);
        GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT, false, 8, texCoordBuffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionLoc);
        GLES20.glDisableVertexAttribArray(texCoordLoc);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        GLES20.glUseProgram(0);
    }

    /**
     * deleteProgram is false when the GL context is already gone with everything in it; the
     * program is then only forgotten.
     */
    public void release(boolean deleteProgram) {
        if (deleteProgram && program != 0) {
            GLES20.glDeleteProgram(program);
        }
        // Setting programShader back to -1 makes the next drawFrame compile again, even if the
        // filter is unchanged.
        program = 0;
        programShader = -1;
    }

    public static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // A failed link is only logged; the program id is still returned and used.
        if (status[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "link failed: " + GLES20.glGetProgramInfoLog(program));
        }
        // The shaders stay alive while attached, so deleting them here frees them together with
        // the program.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // 0 is GL_FALSE; a failed shader is logged and still returned, and the link then fails.
        if (status[0] == 0) {
            Log.e(TAG, "compile failed: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    public static FloatBuffer floatBuffer(float[] values) {
        // GL reads vertex data from native memory, so the buffer is direct and in native byte
        // order, four bytes per float; position 0 makes GL start at the first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    /**
     * Maps the filter names the effects use to their fragment shaders. Any other name draws the
     * plain image.
     */
    public class FilterController {
        /**
         * volatile, so a filter set on another thread is seen by the next drawFrame on the GL
         * thread.
         */
        private volatile int shader = R.raw._fragment_shader;

        public void setFilter(String name) {
            // Calling equals on the constant makes a null name fall through to the plain shader.
            if ("Amaro".equals(name)) {
                shader = R.raw.amaro_filter_shader;
            } else if ("Warm".equals(name)) {
                shader = R.raw.warm_fragment_shader;
            } else {
                shader = R.raw._fragment_shader;
            }
        }
    }
}
