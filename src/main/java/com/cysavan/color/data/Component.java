/*
 * Plain data for one detected shape: its contour as parallel x and y arrays, an OpenCV bounding
 * Rect, a centre point, a 2D orientation, a label and a nested array of sub-components.
 */
package com.cysavan.color.data;

import org.opencv.core.Rect;

public class Component {
    private final int MAX_CORNER_SIZE = 100;
    private final int MAX_PARTS_COUNT = 10;

    public float[] contour_x;
    public float[] contour_y;
    public Rect rect;
    public float center_x;
    public float center_y;
    public float ori2D;


    public String label;
    public Component[] parts;

    public Component() {
    }
}
