/*
 * Declares native entry points for a tracker: initialise it from a URI, feed it frames given as a
 * native matrix address, and read results back into an array the caller supplies.
 */
package com.cysavan.color.core;

import com.cysavan.color.data.TrackingResultType;

import org.opencv.core.Rect;

public class TrackerWrapper
{
    public native void trackerInit(String uri);
    public native void trackerProcessFrame(int width, long matAddr,
                                           int orientation, Rect[] expectedPos);
    public native void trackerGetTrackingResult(TrackingResultType[] result);
}
