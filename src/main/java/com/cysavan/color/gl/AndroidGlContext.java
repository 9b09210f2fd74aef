/*
 * Turns a raw resource into a string for GlRenderer, which compiles it as shader source; the held
 * Context supplies the resources.
 */
package com.cysavan.color.gl;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * What the GL drawing needs from the app: the shader sources kept in res/raw.
 */
public class AndroidGlContext {
    private Context context;

    public AndroidGlContext(Context context) {
        this.context = context;
    }

    public String readRawText(int resId) {
        InputStream in = context.getResources().openRawResource(resId);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        try {
            // Stops when read returns -1 at the end of the resource.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return new String(out.toByteArray(), "UTF-8");
        } catch (IOException e) {
            // The error is rethrown unchecked, so drawFrame fails instead of compiling empty or
            // partial text.
            throw new RuntimeException("cannot read shader " + resId, e);
        }
    }
}
