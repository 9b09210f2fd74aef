/*
 * Holds the settings of one AR overlay element: anchor, position and scale, source bitmap size,
 * optional text, View and ARView, tracking flags, fill and repeat settings, and a list of frames.
 * Every field is public and also has a getter and a setter, so writing the field directly or
 * through the setter gives the same result. No method validates or derives anything, so callers
 * must supply values that are consistent with each other.
 */
package com.cysavan.color.data;

import android.view.View;

import com.cysavan.color.ar.ARView;

import java.util.List;

public class ARComponent {
    /**
     * Anchor and position are independent floats. Nothing here relates them to bitmapW and bitmapH
     * or to the scale values.
     */
    public float anchor_x;
    public float anchor_y;
    public float position_x;
    public float position_y;
    public float scale_w;
    public float scale_h;
    /**
     * Whole-number bitmap dimensions, kept apart from the float scale factors below.
     */
    public int bitmapW;
    public int bitmapH;
    public View view;
    public ARText text;
    public ARView arView;
    /**
     * Both tracking flags start false and are plain switches with no side effects when set.
     */
    public boolean scale_by_track;
    public boolean appear_by_track;
    /**
     * Fill type and repeat mode are free-form strings; no value is checked here.
     */
    public String fill_type;
    public String repeat_mode;
    /**
     * Starts at 0 when no value is set.
     */
    public int repeat_count;

    public String type;
    public boolean isScale_by_track() {
        return scale_by_track;
    }

    public void setScale_by_track(boolean scale_by_track) {
        this.scale_by_track = scale_by_track;
    }

    public boolean isAppear_by_track() {
        return appear_by_track;
    }

    public void setAppear_by_track(boolean appear_by_track) {
        this.appear_by_track = appear_by_track;
    }

    public String getFill_type() {
        return fill_type;
    }

    public void setFill_type(String fill_type) {
        this.fill_type = fill_type;
    }

    public String getRepeat_mode() {
        return repeat_mode;
    }

    public void setRepeat_mode(String repeat_mode) {
        this.repeat_mode = repeat_mode;
    }

    public int getRepeat_count() {
        return repeat_count;
    }

    public void setRepeat_count(int repeat_count) {
        this.repeat_count = repeat_count;
    }

    /**
     * Like type, these are unchecked strings that default to null.
     */
    public String track;
    public String lock_aspect;

    /**
     * Null until set. getFrames returns this same list, so changes a caller makes to it change
     * this component.
     */
    public List<ARFrame> frames;

    /**
     * Leaves every field at its Java default: floats and ints 0, booleans false, and references
     * null.
     */
    public ARComponent() {
    }

    public List<ARFrame> getFrames() {
        return frames;
    }

    public void setFrames(List<ARFrame> frames) {
        this.frames = frames;
    }

    public String getTrack() {
        return track;
    }

    public void setTrack(String track) {
        this.track = track;
    }

    public String getLock_aspect() {
        return lock_aspect;
    }

    public void setLock_aspect(String lock_aspect) {
        this.lock_aspect = lock_aspect;
    }

    public float getAnchor_x() {
        return anchor_x;
    }

    public void setAnchor_x(float anchor_x) {
        this.anchor_x = anchor_x;
    }

    public float getAnchor_y() {
        return anchor_y;
    }

    public void setAnchor_y(float anchor_y) {
        this.anchor_y = anchor_y;
    }

    public float getPosition_x() {
        return position_x;
    }

    public void setPosition_x(float position_x) {
        this.position_x = position_x;
    }

    public float getPosition_y() {
        return position_y;
    }

    public void setPosition_y(float position_y) {
        this.position_y = position_y;
    }



    public ARText getText() {
        return text;
    }

    public void setText(ARText text) {
        this.text = text;
    }

    public float getScale_w() {
        return scale_w;
    }

    public void setScale_w(float scale_w) {
        this.scale_w = scale_w;
    }

    public float getScale_h() {
        return scale_h;
    }

    public void setScale_h(float scale_h) {
        this.scale_h = scale_h;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public int getBitmapW() {
        return bitmapW;
    }

    public void setBitmapW(int bitmapW) {
        this.bitmapW = bitmapW;
    }

    public int getBitmapH() {
        return bitmapH;
    }

    public void setBitmapH(int bitmapH) {
        this.bitmapH = bitmapH;
    }

    public ARView getArView() {
        return arView;
    }

    public void setArView(ARView arView) {
        this.arView = arView;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
