/*
 * Base for an AR tracker that ties a tracked target to drawable views, a listener and a model
 * matrix. start runs the subclass hook, creates an Overlay when hasOverlay is set, notifies the
 * listener and marks the tracker started. draw then prepares the drawables once and copies the
 * first contour point of the tracking result into target. stop and markLost set ended, which makes
 * updateTransform blend the pose through smoothPose and interpolated keyframes until the depth
 * settles. destroy releases the drawables and nulls the shared references, so it must be the last
 * call.
 */
package com.cysavan.tracker;

import android.opengl.Matrix;

import com.cysavan.animation.AnimationClip;
import com.cysavan.animation.Keyframe;
import com.cysavan.color.data.TrackingResultType;
import com.cysavan.color.data.TrackingStatusType;
import com.cysavan.color.view.ARView;
import com.cysavan.color.view.Overlay;
import com.hsar.math.Matrix3f;
import com.hsar.math.Quaternion;
import com.hsar.math.Vector3f;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Parent
 * 
 */
public abstract class Tracker {
	public boolean active;
	public TrackingResultType trackingResult;
	/**
	 * updateTransform replaces this array rather than filling it, so a reference taken earlier
	 * does not see later updates.
	 */
	public float[] modelMatrix = new float[16];
	/**
	 * position and offset are pushed to every drawable by the notify methods.
	 */
	public float[] position = new float[2];
	public float[] offset = new float[2];

	protected boolean started = false;
	public List<AnimationClip> clips = null;
	public List<ARView> drawables = new ArrayList<ARView>();
	public TrackerListener listener = null;

	/**
	 * Running smoothed pose kept by smoothPose across calls; reset does not clear it.
	 */
	private Quaternion smoothedRotation = null;
	private Quaternion currentRotation = null;
	private Vector3f smoothedPosition = null;
	private Vector3f currentPosition = null;

	/**
	 * Weight given to the new sample when blending; 0.3 moves 30% of the way toward the target on
	 * each update.
	 */
	float smoothFactor = 0.3f;
	/**
	 * A depth change smaller than this between updates clears ended and so ends smoothing.
	 */
	float jumpThreshold = 10.0f;

	/**
	 * Last pose applied by updateTransform; while it is null, smoothing is skipped.
	 */
	public Keyframe previous;
	public Keyframe target;

	protected boolean hasOverlay;
	protected boolean prepared;

	private boolean paused;
	private boolean enabled;
	private boolean ended;
	protected boolean smoothing;
	protected boolean lost;

	protected int counter;
	protected Overlay renderer;

	/**
	 * previous stays null, so the first updateTransform applies the target without smoothing.
	 */
	public Tracker() {
		reset();

		target = new Keyframe();
	}

	public void setListener(TrackerListener pListener) {
		this.listener = pListener;
	}

	protected void reset() {
		this.hasOverlay = false;
		this.prepared = false;
		this.paused = false;
		this.enabled = true;
		this.ended = false;
		this.smoothing = true;
		this.lost = false;

		this.counter = 0;
	}

	public void setTrackingResult(TrackingResultType pTrackingResult) {
		this.trackingResult = pTrackingResult;
	}

	public void setPaused(boolean pPaused) {
		this.paused = pPaused;
	}

	public boolean isPaused() {
		return this.paused;
	}

	public void setEnabled(boolean pEnabled) {
		this.enabled = pEnabled;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public void addDrawable(ARView pDrawable) {
		drawables.add(pDrawable);

		// Back-reference that lets the view reach its tracker.
		pDrawable.tracker = this;
	}

	public abstract void onStop();

	public abstract void onStart();

	public abstract void onLost();

	public abstract void onRelease();

	public boolean isStarted() {
		return started;
	}

	public boolean isLost() {
		return lost;
	}

	public void setStarted(boolean pStarted) {
		this.started = pStarted;
	}

	public boolean isEnded() {
		return this.ended;
	}

	public void setEnded(boolean pEnded) {
		this.ended = pEnded;
	}

	public void draw(GL10 gl) {

		// prepared is set by render and cleared only by reset, so drawables are prepared once, and
		// target takes the contour point only on that call; trackingResult must already be set.
		if ((this.started) && (!this.prepared)) {
			render();

			this.target.x = this.trackingResult.m_self.contour_x[0];
			this.target.y = this.trackingResult.m_self.contour_y[0];
		}

	}

	public void render() {
		for (ARView drawable : this.drawables) {
			drawable.prepare();
		}

		if (this.hasOverlay) {
			// renderer exists only if hasOverlay was true when start ran.
			renderer.prepare();
		}

		this.prepared = true;
	}

	/**
	 * The hook and listener run before ended and lost change, so they still see the previous
	 * flags.
	 */
	public void stop() {
		onStop();

		if (this.listener != null) {
			this.listener.onTrackerStopped(this);
		}

		this.ended = true;
		this.lost = false;

	}

	public void start() {
		onStart();

		if (this.hasOverlay) {
			renderer = new Overlay();
		}

		if (this.listener != null) {
			this.listener.onTrackerStarted(this);
		}

		started = true;

	}

	public void markLost() {
		onLost();

		if (this.listener != null) {
			this.listener.onTrackerLost(this);
		}

		// Unlike stop, this leaves lost true, and updateTransform then blends toward a neutral
		// pose.
		this.ended = true;
		this.lost = true;
	}

	public void destroy() {
		if (this.listener != null) {
			this.listener.onTrackerDestroyed(this);
		}

		for (ARView drawable : this.drawables) {
			drawable.release();
		}

		// After this, drawables and target are null, so draw, addDrawable and the notify methods
		// would throw NullPointerException.
		this.drawables.clear();
		this.drawables = null;
		this.clips = null;
		this.trackingResult = null;
		this.target = null;

		started = false;

		onRelease();

	}

	public void notifyPositionChanged() {
		for (ARView drawable : this.drawables) {
			drawable.onPositionChanged(this.position[0], this.position[1]);
		}
	}

	public void notifyOffsetChanged() {
		for (ARView drawable : this.drawables) {
			drawable.onOffsetChanged(this.offset[0], this.offset[1]);
		}
	}

	public void notifySizeChanged() {
		for (ARView drawable : this.drawables) {
			drawable.onSizeChanged(this.position[0], this.position[1]);
		}
	}

  
	public void setScreenPosition(float pX, float pY) {
	}

	// Builds the model matrix from the tracked pose, blending with the previous keyframe while smoothing.
	private void updateTransform(float[] modelViewMatrix) {
		if (this.trackingResult.m_status == TrackingStatusType.TRACKING_LOST.value()) {
			lost = true;
		} else {
			lost = false;
		}

		// ended is set by stop or markLost and cleared by smoothPose, so smoothing lasts only
		// until the depth settles.
		if ((ended) && (smoothing) && (previous != null)) {

			// Cloning keeps modelMatrix from aliasing the caller's array, because on its first
			// call smoothPose returns its input unchanged.
			float[] pose = modelViewMatrix.clone();

			modelMatrix = smoothPose(pose).clone();

			Keyframe interpolated = null;

			if (!lost) {
				// With smoothFactor 0.3, previous.x 0 and target.x 10, x becomes 3, then
				// 3*0.7+10*0.3 = 5.1 on the next update.
				interpolated = Keyframe.interpolate(previous, target, smoothFactor);
			} else {
				// A lost target is replaced by a neutral keyframe (zero offset and angle, scale 1)
				// that keeps the target's weight lists, so the pose eases back toward the raw
				// matrix.
				Keyframe localTarget = new Keyframe();

				localTarget.primaryWeights = target.primaryWeights;
				localTarget.secondaryWeights = target.secondaryWeights;

				interpolated = Keyframe.interpolate(previous, localTarget, smoothFactor);
			}

			// Post-multiplied in this order, so the model is scaled, then rotated about z by angle
			// degrees, then translated.
			Matrix.translateM(modelMatrix, 0, interpolated.x, interpolated.y, interpolated.z);
			Matrix.rotateM(modelMatrix, 0, interpolated.angle, 0, 0, 1);

			Matrix.scaleM(modelMatrix, 0, interpolated.scale, interpolated.scale, interpolated.scale);

			previous = interpolated;
		} else {
			modelMatrix = modelViewMatrix.clone();

			if (!lost) {
				Matrix.translateM(modelMatrix, 0, target.x, target.y, target.z);
				Matrix.rotateM(modelMatrix, 0, target.angle, 0, 0, 1);

				Matrix.scaleM(modelMatrix, 0, target.scale, target.scale, target.scale);

				// previous becomes the same object as target, not a copy, so later changes to
				// target also show in previous.
				previous = target;
			} else {

				Keyframe localTarget = new Keyframe();

				localTarget.primaryWeights = target.primaryWeights;
				localTarget.secondaryWeights = target.secondaryWeights;

				// The neutral keyframe gives zero translation and rotation and scale 1, so
				// modelMatrix ends up equal to the input matrix.
				Matrix.translateM(modelMatrix, 0, localTarget.x, localTarget.y, localTarget.z);
				Matrix.rotateM(modelMatrix, 0, localTarget.angle, 0, 0, 1);

				Matrix.scaleM(modelMatrix, 0, localTarget.scale, localTarget.scale, localTarget.scale);

				previous = localTarget;
			}
		}
	}

	// Blends the new pose with the last one; smoothing ends once the depth change drops below the threshold.
	private float[] smoothPose(float[] modelViewMatrix) {
		float[] pose = modelViewMatrix;

		// The first call only seeds the state from the rotation part (elements 0-2, 4-6, 8-10) and
		// the translation (12-14) and returns the pose unchanged.
		if (smoothedRotation == null) {
			smoothedRotation = Quaternion.fromMatrix3f(pose[0], pose[1], pose[2], pose[4], pose[5], pose[6], pose[8], pose[9], pose[10]);
			smoothedPosition = new Vector3f(pose[12], pose[13], pose[14]);
		} else {

			currentRotation = Quaternion.fromMatrix3f(pose[0], pose[1], pose[2], pose[4], pose[5], pose[6], pose[8], pose[9], pose[10]);
			currentPosition = new Vector3f(pose[12], pose[13], pose[14]);

			Quaternion rotation = Quaternion.slerp(smoothedRotation, currentRotation, smoothFactor);
			Vector3f translation = new Vector3f(smoothedPosition.x * (1 - smoothFactor) + currentPosition.x * smoothFactor, smoothedPosition.y * (1 - smoothFactor) + currentPosition.y * smoothFactor,
					smoothedPosition.z * (1 - smoothFactor) + currentPosition.z * smoothFactor);

			// For example, a smoothed z of -100 and a current z of -95 differ by 5, which is below
			// 10, so ended clears; the new z is -100*0.7 + -95*0.3 = -98.5.
			if (Math.abs(smoothedPosition.z - currentPosition.z) < jumpThreshold) {
				ended = false;
			}

			Matrix3f r = rotation.toRotationMatrix();

			// Rebuilds a 16-float pose with the blended rotation in the same slots it was read
			// from and the blended translation in elements 12-14.
			pose = new float[] { r.get(0, 0), r.get(0, 1), r.get(0, 2), 0.0f, r.get(1, 0), r.get(1, 1), r.get(1, 2), 0.0f, r.get(2, 0), r.get(2, 1), r.get(2, 2), 0.0f, translation.x, translation.y,
					translation.z, 1.0f };

			smoothedRotation = rotation;
			smoothedPosition = translation;
		}

		return pose;
	}

	public Keyframe captureKeyframe() {
		Keyframe keyframe = new Keyframe();

		// x and y come from the first contour point and the rest from target; scale, duration, tag
		// and the weight lists keep their defaults.
		keyframe.x = this.trackingResult.m_self.contour_x[0];
		keyframe.y = this.trackingResult.m_self.contour_y[0];
		keyframe.z = this.target.z;
		keyframe.weight = this.target.weight;
		keyframe.angle = this.target.angle;

		keyframe.axisX = this.target.axisX;
		keyframe.axisY = this.target.axisY;
		keyframe.axisZ = this.target.axisZ;

		return keyframe;
	}

	/**
	 * start, stop, markLost and destroy call the matching callback when a listener is set.
	 */
	public static interface TrackerListener {
		public void onTrackerStarted(Tracker tracker);

		public void onDrawableAdded(ARView drawable);

		public void onTrackerResumed(Tracker tracker);

		public void onTrackerStopped(Tracker tracker);

		public void onTrackerLost(Tracker tracker);

		public void onTrackerDestroyed(Tracker tracker);
	}

}
