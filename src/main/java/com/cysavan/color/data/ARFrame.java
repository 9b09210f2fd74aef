package com.cysavan.color.data;

/**
 * One frame of a sticker: its image file in the effect folder, and where and how long it shows.
 */
public class ARFrame {
    public String image;
    public float x;
    public float y;
    public float scale;
    public float angle;
    public float weight;
    public int duration;
}
