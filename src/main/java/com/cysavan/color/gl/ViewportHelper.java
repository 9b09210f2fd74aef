package com.cysavan.color.gl;

/**
 * The part of the camera image cut from each side so a non-square preview fills the square view,
 * as fractions of the displayed width and height. GlRenderer reads them when it draws.
 */
public class ViewportHelper {
    static float cropX;
    static float cropY;

    public static void setCropOffsets(float x, float y) {
        cropX = x;
        cropY = y;
    }

    // The edit screen draws the decoded clip, which is already square: it resets the crop to 0.
    public static void setOffset(float x, float y) {
        setCropOffsets(x, y);
    }
}
