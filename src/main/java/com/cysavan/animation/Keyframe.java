/*
 * Holds one animation pose: a position, an angle in degrees about an axis, a uniform scale and a
 * weight. It also carries two lists of extra weights, plus a duration and tag used for sequencing.
 * getRotation turns the angle and axis into a quaternion, and getMatrix turns that into a 16-float
 * array; each is built on first use and then kept. interpolate blends two keyframes by a fraction,
 * linearly for the scalar fields and weight lists and by slerp for the rotation, and returns a new
 * keyframe.
 */
package com.cysavan.animation;

import com.hsar.math.Matrix3f;
import com.hsar.math.Quaternion;
import com.hsar.math.Vector3f;

import java.util.ArrayList;
import java.util.List;

public class Keyframe {
	/**
	 * The tracker's transform code uses x, y and z as a translation.
	 */
	public float x;
	public float y;
	public float z;
	/**
	 * Angle in degrees; getRotation converts it to radians, so 90 becomes 90/180*pi, about 1.571.
	 */
	public float angle;
	public float scale;
	public float weight;

	/**
	 * Rotation axis, defaulting to (0,0,1), handed to the quaternion builder as is.
	 */
	public float axisX;
	public float axisY;
	public float axisZ;

	/**
	 * Caches for getRotation and getMatrix; once set, nothing rebuilds them, so later changes to
	 * angle or the axis do not reach them.
	 */
	public Quaternion rotation = null;
	float[] matrix = null;

	/**
	 * interpolate reads the first 12 primary and 8 secondary entries when both inputs have
	 * non-empty lists.
	 */
	public List<Float> primaryWeights = new ArrayList<Float>();
	public List<Float> secondaryWeights = new ArrayList<Float>();

	public int duration;
	public int tag;

	/**
	 * Defaults describe a neutral pose: zero position and angle, scale and weight 1, the z axis,
	 * duration 1 and tag 0.
	 */
	public Keyframe() {
		this.x = 0;
		this.y = 0;
		this.z = 0;
		this.angle = 0;
		this.scale = 1.0f;
		this.weight = 1;

		this.angle = 0;

		this.axisX = 0;
		this.axisY = 0;
		this.axisZ = 1;

		this.duration = 1;
		this.tag = 0;

	}

	public Keyframe(Keyframe keyframe) {
		this.x = keyframe.x;
		this.y = keyframe.y;
		this.z = keyframe.z;
		this.angle = keyframe.angle;
		this.scale = keyframe.scale;
		this.weight = keyframe.weight;

		this.angle = keyframe.angle;

		this.axisX = keyframe.axisX;
		this.axisY = keyframe.axisY;
		this.axisZ = keyframe.axisZ;

		this.duration = keyframe.duration;
		this.tag = keyframe.tag;

		// The weight lists are shared by reference, so adding to either keyframe's list changes
		// both; the rotation and matrix caches are not copied and are rebuilt on demand.
		this.primaryWeights = keyframe.primaryWeights;
		this.secondaryWeights = keyframe.secondaryWeights;
	}

	public Quaternion getRotation() {
		if (rotation == null) {
			rotation = Quaternion.fromAngleAxis(angle / 180.0f * (float) Math.PI, new Vector3f(axisX, axisY, axisZ));
		}

		return rotation;

	}

	public float[] getMatrix() {
		if (matrix == null) {
			matrix = new float[16];

			Matrix3f m = getRotation().toRotationMatrix();

			// Row 0 of the 3x3 rotation fills elements 0-2, row 1 fills 4-6 and row 2 fills 8-10;
			// slots 12-14 stay zero and element 15 is 1, so the array carries no translation.
			matrix[0] = m.get(0, 0);
			matrix[1] = m.get(0, 1);
			matrix[2] = m.get(0, 2);
			matrix[3] = 0.0f;

			matrix[4] = m.get(1, 0);
			matrix[5] = m.get(1, 1);
			matrix[6] = m.get(1, 2);
			matrix[7] = 0.0f;

			matrix[8] = m.get(2, 0);
			matrix[9] = m.get(2, 1);
			matrix[10] = m.get(2, 2);
			matrix[11] = 0.0f;

			matrix[12] = 0.0f;
			matrix[13] = 0.0f;
			matrix[14] = 0.0f;
			matrix[15] = 1.0f;

		}

		return matrix;
	}

	/**
	 * A fraction of 0 yields A's values and 1 yields B's; for example, x of 2 and 6 at fraction
	 * 0.25 gives 2*0.75+6*0.25 = 3. The result keeps the default duration 1 and tag 0.
	 */
	public static Keyframe interpolate(Keyframe keyframeA, Keyframe keyframeB, float fraction) {
		Keyframe keyframe = new Keyframe();

		keyframe.x = keyframeA.x * (1 - fraction) + keyframeB.x * fraction;
		keyframe.y = keyframeA.y * (1 - fraction) + keyframeB.y * fraction;
		keyframe.z = keyframeA.z * (1 - fraction) + keyframeB.z * fraction;

		keyframe.angle = keyframeA.angle * (1 - fraction) + keyframeB.angle * fraction;

		keyframe.scale = keyframeA.scale * (1 - fraction) + keyframeB.scale * fraction;

		keyframe.weight = keyframeA.weight * (1 - fraction) + keyframeB.weight * fraction;

		// The slerped rotation is stored directly, so getRotation on the result returns it rather
		// than rebuilding it from the separately blended angle.
		keyframe.rotation = Quaternion.slerp(keyframeA.getRotation(), keyframeB.getRotation(), fraction);

		// When both lists are non-empty each must hold at least 12 entries, or get throws
		// IndexOutOfBoundsException; if either is empty, the result's list stays empty.
		if ((keyframeA.primaryWeights.size() > 0) && (keyframeB.primaryWeights.size() > 0)) {
			for (int k = 0; k < 12; ++k) {
				keyframe.primaryWeights.add((1 - fraction) * keyframeA.primaryWeights.get(k) + fraction * keyframeB.primaryWeights.get(k));
			}

		}

		// Same rule with 8 entries for the secondary lists.
		if ((keyframeA.secondaryWeights.size() > 0) && (keyframeB.secondaryWeights.size() > 0)) {
			for (int k = 0; k < 8; ++k) {
				keyframe.secondaryWeights.add((1 - fraction) * keyframeA.secondaryWeights.get(k) + fraction * keyframeB.secondaryWeights.get(k));
			}
		}

		return keyframe;
	}

	/**
	 * @return the axisX
	 */
	public float getAxisX() {
		return axisX;
	}

	/**
	 * @param axisX
	 *            the axisX to set
	 */
	public void setAxisX(float axisX) {
		this.axisX = axisX;
	}

	/**
	 * @return the axisY
	 */
	public float getAxisY() {
		return axisY;
	}

	/**
	 * @param axisY
	 *            the axisY to set
	 */
	public void setAxisY(float axisY) {
		this.axisY = axisY;
	}

	/**
	 * @return the axisZ
	 */
	public float getAxisZ() {
		return axisZ;
	}

	/**
	 * @param axisZ
	 *            the axisZ to set
	 */
	public void setAxisZ(float axisZ) {
		this.axisZ = axisZ;
	}

	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
	}

	public float getZ() {
		return z;
	}

	public void setZ(float z) {
		this.z = z;
	}

	public float getAngle() {
		return angle;
	}

	public void setAngle(float angle) {
		this.angle = angle;
	}

	public float getScale() {
		return scale;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	/**
	 * @return the primaryWeights
	 */
	public List<Float> getPrimaryWeights() {
		return primaryWeights;
	}

	/**
	 * @param primaryWeights
	 *            the primaryWeights to set
	 */
	public void setPrimaryWeights(List<Float> primaryWeights) {
		this.primaryWeights = primaryWeights;
	}

	/**
	 * @return the secondaryWeights
	 */
	public List<Float> getSecondaryWeights() {
		return secondaryWeights;
	}

	/**
	 * @param secondaryWeights
	 *            the secondaryWeights to set
	 */
	public void setSecondaryWeights(List<Float> secondaryWeights) {
		this.secondaryWeights = secondaryWeights;
	}

	public int getTag() {
		return tag;
	}

	public void setTag(int tag) {
		this.tag = tag;

	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

}
