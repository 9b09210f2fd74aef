package com.cysavan.color.data;

import com.cysavan.tracker.Tracker;
import com.hsar.math.Matrix3f;
import com.hsar.math.Quaternion;
import com.hsar.math.Vector3f;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds one tracked target's pose and the Tracker widgets attached to it. Each lifecycle method
 * (onCreate, onDetected, onDisappear, onDestroy) walks the widget list under widgetListLock and
 * starts, stops, marks lost or destroys each widget in turn. isDeletable prunes paused widgets.
 * setTrackablePose turns a row-major 3x4 pose into a column-major 4x4 one and, when filtering is
 * on and the status is TRACKING_SUCCEED, blends it with the previous pose.
 */
public class TrackableResult {
    /**
     * Column-major 4x4. setTrackablePose replaces the whole array rather than editing it in place.
     */
    private float[] mTrackablePose = new float[16];//pose of this trackable

    private boolean isPoseFilterOn = false;

    /**
     * Set by onCreate. From then on, addARWidget starts any new widget that has not started yet.
     */
    private boolean isCreated = false;

    /**
     * Held by the lifecycle loops, isDeletable, addARWidget and removeARWidgetAtIndex.
     */
    private ReentrantLock widgetListLock = new ReentrantLock();
    private List<Tracker> mARWidgetList = new ArrayList<Tracker>();

    private TrackingStatusType mStatus;

    private Quaternion preQuaternion = null;
    private Quaternion nowQuaternion = null;
    private Vector3f preVector3f = null;
    private Vector3f nowVector3f = null;

    /**
     * Weight given to the new pose: for the translation, pre*0.7 + now*0.3, so pre x=10 and now
     * x=20 give 13.
     */
    private float smoothFactor = 0.3f;

    /**
     * Stops each widget. An exception ends the loop, so later widgets are not stopped, yet the
     * method still returns 1 and the finally block releases the lock.
     */
    public int onDetected() {
        widgetListLock.lock();
        try {
            for (Tracker widget : mARWidgetList) {
                widget.stop();
            }
        } catch (Exception e) {
            return 1;
        } finally {
            widgetListLock.unlock();
        }
        return 1;
    }

    /**
     * isCreated becomes true only if every start call succeeds. A throwing widget leaves it false,
     * and the method still returns 1.
     */
    public int onCreate() {
        widgetListLock.lock();
        try {
            for (Tracker widget : mARWidgetList) {
                widget.start();
            }
            isCreated = true;
        }
        catch (Exception e) {
            return 1;
        } finally {
            widgetListLock.unlock();
        }
        return 1;
    }

    /**
     * Has no catch, so an exception from markLost propagates to the caller after the lock is
     * released.
     */
    public int onDisappear() {
        widgetListLock.lock();
        try {
            for (Tracker widget : mARWidgetList) {
                widget.markLost();
            }
        } finally {
            widgetListLock.unlock();
        }
        return 1;
    }

    /**
     * Destroys the widgets but leaves them in the list. Removal happens only in isDeletable or
     * removeARWidgetAtIndex.
     */
    public int onDestroy() {
        widgetListLock.lock();
        try {
            for (Tracker widget : mARWidgetList) {
                widget.destroy();
            }
        } catch (Exception e) {
            return 1;
        } finally {
            widgetListLock.unlock();
        }

        return 1;
    }

    /**
     * Destroys and removes each paused widget. Any widget that is not paused makes the result
     * false, but the loop goes on, so all paused ones are still removed. For example, [paused,
     * running, paused] removes two and returns false, and an empty list returns true.
     */
    public boolean isDeletable() {

        boolean status = true;

        widgetListLock.lock();
        try {

            Iterator<Tracker> it = mARWidgetList.iterator();

            while (it.hasNext()) {

                Tracker item = it.next();
                if (!item.isPaused()) {

                    status = false;
                    continue;
                }

                item.destroy();
                // Removing through the iterator is what keeps the loop valid while the list
                // shrinks.
                it.remove();

            }

        } finally {
            widgetListLock.unlock();
        }

        return status;
    }

    /**
     * Before onCreate has run, a new widget is only stored, and onCreate's loop starts it later.
     * After onCreate, it is started here if needed, so no widget is started twice.
     */
    public void addARWidget(Tracker tracker) {

        widgetListLock.lock();
        try {
            if(!tracker.isStarted()&&isCreated)
                tracker.start();
            mARWidgetList.add(tracker);
        } finally {
            widgetListLock.unlock();
        }
    }

    /**
     * An index out of range throws before anything is destroyed. The widget is destroyed first and
     * then removed.
     */
    public void removeARWidgetAtIndex(int index) {

        widgetListLock.lock();
        try {
            mARWidgetList.get(index).destroy();
            mARWidgetList.remove(index);
        } finally {
            widgetListLock.unlock();
        }
    }


    public void setIntersectionPoint(float x, float y) {
        for (Tracker widget : mARWidgetList) {

        }
    }


    /**
     * model must hold at least 12 floats, a row-major 3x4 pose. When the filter does not apply,
     * the converted matrix is used as it is.
     */
    public void setTrackablePose(float[] model) {

        this.mTrackablePose = convertTransformationMatrixToOpenGLStyle(model);


        if (isPoseFilterOn && mStatus == TrackingStatusType.TRACKING_SUCCEED) {
            // The first filtered frame only records the rotation and translation as the previous
            // pose, with no smoothing.
            if (preQuaternion == null) {

                preQuaternion = Quaternion.fromMatrix3f(mTrackablePose[0],mTrackablePose[1],mTrackablePose[2],
                        mTrackablePose[4],mTrackablePose[5],mTrackablePose[6],mTrackablePose[8],mTrackablePose[9],mTrackablePose[10]);
                preVector3f  =new Vector3f(mTrackablePose[12],mTrackablePose[13],mTrackablePose[14]);

            } else {

                nowQuaternion = Quaternion.fromMatrix3f(mTrackablePose[0],mTrackablePose[1],mTrackablePose[2],
                        mTrackablePose[4],mTrackablePose[5],mTrackablePose[6],mTrackablePose[8],mTrackablePose[9],mTrackablePose[10]);
                nowVector3f  =new Vector3f(mTrackablePose[12],mTrackablePose[13],mTrackablePose[14]);

                // Rotation is blended by slerp and translation by plain linear interpolation, both
                // using smoothFactor.
                Quaternion smoothedRotation = Quaternion.slerp(preQuaternion,nowQuaternion,smoothFactor);
                Vector3f smoothedTranslation = new Vector3f(preVector3f.x*(1-smoothFactor)+nowVector3f.x*smoothFactor
                        ,preVector3f.y*(1-smoothFactor)+nowVector3f.y*smoothFactor
                        ,preVector3f.z*(1-smoothFactor)+nowVector3f.z*smoothFactor);

                Matrix3f rotationMatrix = smoothedRotation.toRotationMatrix();

                // The smoothed rotation is written back to the same nine slots that were read
                // above, in the same order.
                mTrackablePose[0] = rotationMatrix.get(0,0);
                mTrackablePose[1] = rotationMatrix.get(0, 1);
                mTrackablePose[2] = rotationMatrix.get(0,2);

                mTrackablePose[4] = rotationMatrix.get(1,0);
                mTrackablePose[5] = rotationMatrix.get(1,1);
                mTrackablePose[6] = rotationMatrix.get(1,2);

                mTrackablePose[8] = rotationMatrix.get(2,0);
                mTrackablePose[9] = rotationMatrix.get(2,1);
                mTrackablePose[10] = rotationMatrix.get(2,2);

                mTrackablePose[12] = smoothedTranslation.x;
                mTrackablePose[13] = smoothedTranslation.y;
                mTrackablePose[14] = smoothedTranslation.z;

                // The blended pose, not the raw one, becomes the next frame's previous pose, so
                // smoothing builds up across frames.
                preQuaternion = smoothedRotation;
                preVector3f = smoothedTranslation;

            }
        }

    }

    public boolean isPoseFilterOn() {
        return isPoseFilterOn;
    }

    public void setPoseFilterOn(boolean isPoseFilterOn ) {
        this.isPoseFilterOn = isPoseFilterOn;
    }

    /**
     * Element (row i, column j) moves from model[i*4+j] to result[j*4+i]. For example, the x
     * translation model[3] lands at result[12], and model[7] lands at result[13].
     */
    private float[] convertTransformationMatrixToOpenGLStyle(float[] model) {

        // transpose the row-major 3x4 pose into a column-major 4x4 matrix
        float[] result = new float[16];
        for(int i =0;i<3;i++)
        {
            for(int j =0;j<4;j++)
            {
                result[j*4+i] = model[i*4+j];
            }
        }
        // The loop fills only rows 0 to 2, so the fourth row is set to 0, 0, 0, 1 to make an
        // affine transform.
        result[11] = 0;
        result[7] = 0;
        result[3] = 0;
        result[15] = 1;

        return result;
    }
}
