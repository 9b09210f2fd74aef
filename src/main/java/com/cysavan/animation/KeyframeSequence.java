package com.cysavan.animation;

import java.util.ArrayList;
import java.util.List;

/**
 * Steps through the keyframes one tick per advance() call. The counters restart only through
 * reset().
 */
public class KeyframeSequence {
	private int frameCount;
	private int tick;
	private int index;
	public static final int MAX_FRAMES = 30;
	private boolean interpolate;
	private boolean paused;

	public List<Keyframe> keyframes = new ArrayList<Keyframe>();

	public boolean looping = false;
	public boolean finished = false;

	public void reset() {
		frameCount = 0;
		index = 0;
		tick = 0;
	}

	/**
	 * Steps the sequence by one tick. When interpolation is enabled the
	 * returned keyframe is blended between the current and the next keyframe.
	 */
	public Keyframe advance(Keyframe keyframe) {
		// While paused the sequence holds its first keyframe.
		if (paused && keyframes.size() > 0) {
			return keyframes.get(0);
		}
		// Past the end, looping or interpolation restarts at the first keyframe, which must then
		// exist. Otherwise finished is set and the last keyframe is returned, or the argument if
		// the list is empty.
		if (index < keyframes.size()) {
		} else {

			if (looping) {
				reset();
			} else if (interpolate) {
				reset();
			} else {
				finished = true;

				if (keyframes.size() > 0) {
					keyframe = keyframes.get(keyframes.size() - 1);
				}

				return keyframe;
			}
		}

		finished = false;

		int duration = keyframes.get(index).duration;

		// Only the tag is copied, into the caller's keyframe, which must be non-null.
		if (!interpolate) {
			if (duration > 0) {
				keyframe.tag = keyframes.get(index).tag;
			} else {
				keyframe.tag = keyframes.get(index).tag;
			}
		} else {
			Keyframe keyframeA = keyframes.get(index);
			// The last keyframe blends toward the first.
			Keyframe keyframeB = keyframes.get((index + 1) % keyframes.size());

			if (duration > 0) {
				float fraction = tick * 1.0f / duration;
				keyframe = Keyframe.interpolate(keyframeA, keyframeB, fraction);
				keyframe.tag = keyframes.get(index).tag;
			} else {
				keyframe = Keyframe.interpolate(keyframeA, keyframeB, 0.0f);
				keyframe.tag = keyframes.get(index).tag;
			}
		}

		// Each keyframe lasts duration + 1 calls. Duration 2 gives fractions 0, 0.5 and 1.0;
		// duration 0 gives one call.
		if (tick == duration) {
			tick = 0;
			index++;
		} else {
			tick++;
		}

		frameCount++;

		return keyframe;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	// Rewinds to the first keyframe and runs the sequence from there.
	public void start() {
		reset();
		finished = false;
		paused = false;
	}

	/**
	 * @return the keyframes
	 */
	public List<Keyframe> getKeyframes() {
		return keyframes;
	}

	/**
	 * @param keyframes
	 *            the keyframes to set
	 */
	public void setKeyframes(List<Keyframe> keyframes) {
		this.keyframes = keyframes;
	}

	/**
	 * @return the looping
	 */
	public boolean isLooping() {
		return looping;
	}

	/**
	 * @param looping
	 *            the looping to set
	 */
	public void setLooping(boolean looping) {
		this.looping = looping;
	}

	/**
	 * @return the interpolate
	 */
	public boolean isInterpolate() {
		return interpolate;
	}

	/**
	 * @param interpolate
	 *            the interpolate to set
	 */
	public void setInterpolate(boolean interpolate) {
		this.interpolate = interpolate;
	}

}
