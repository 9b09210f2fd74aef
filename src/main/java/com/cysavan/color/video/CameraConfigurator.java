package com.cysavan.color.video;

import android.hardware.Camera;

public class CameraConfigurator {

    // Sets the smallest supported preview size that covers width x height; the crop of the
    // record screen needs both sides. Without one, the camera's default size stays.
    public static void choosePreviewSize(Camera.Parameters parms, int width, int height) {
        Camera.Size best = null;
        for (Camera.Size size : parms.getSupportedPreviewSizes()) {
            if (size.width >= width && size.height >= height
                    && (best == null || size.width * size.height < best.width * best.height)) {
                best = size;
            }
        }
        if (best != null) {
            parms.setPreviewSize(best.width, best.height);
        }
    }
}
