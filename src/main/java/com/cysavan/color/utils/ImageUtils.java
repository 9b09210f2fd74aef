/*
 * Helpers for still images taken from video and for saving bitmaps. They read one frame at a time
 * point with MediaMetadataRetriever, write a bitmap as a JPEG into a folder, and make a thumbnail
 * of a fixed size.
 */
package com.cysavan.color.utils;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {

    // The frame nearest to the given second of the video, or null when it cannot be read.
    public static Bitmap getVideoFrame(String path, long time) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // getFrameAtTime takes microseconds, so the seconds are multiplied by 1000 * 1000: 3 s
            // becomes 3,000,000.
            return retriever.getFrameAtTime(time * 1000 * 1000);
        } catch (IllegalArgumentException e) {
            return null;
        } finally {
            try {
                // The retriever is released on every path, including after a failed setDataSource.
                retriever.release();
            } catch (IOException e) {
            }
        }
    }

    // Writes the bitmap as dir/name.jpg.
    public static void saveBitmapToDir(String dir, Bitmap bitmap, String name) {
        if (bitmap == null) {
            // A null bitmap writes nothing and creates no folder.
            return;
        }
        new File(dir).mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(new File(dir, name + ".jpg"));
            // JPEG quality is 90 out of 100; an existing file of the same name is replaced.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static Bitmap createVideoThumbnail(String path, int width, int height, int kind) {
        // extractThumbnail scales and center-crops the platform's video thumbnail to exactly width
        // x height; kind chooses which platform thumbnail size is made first.
        return ThumbnailUtils.extractThumbnail(ThumbnailUtils.createVideoThumbnail(path, kind),
                width, height);
    }
}
