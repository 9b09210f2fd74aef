package com.cysavan.animation;

import java.util.ArrayList;

/**
 * A data holder only. Nothing here advances the sequence or keeps currentKeyframe in step with it.
 */
public class AnimationClip {
	/**
	 * name, tags, sequence and currentKeyframe are null until set. The getters return the held
	 * objects themselves.
	 */
	private String name;
	private boolean visible;
	private boolean active;
	private ArrayList<String> tags;
	private KeyframeSequence sequence;

	private Keyframe currentKeyframe;

	public Keyframe getCurrentKeyframe() {
		return currentKeyframe;
	}

	public void setCurrentKeyframe(Keyframe currentKeyframe) {
		this.currentKeyframe = currentKeyframe;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the visible
	 */
	public boolean isVisible() {
		return visible;
	}

	/**
	 * @param visible
	 *            the visible to set
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * @return the active
	 */
	public boolean isActive() {
		return active;
	}

	/**
	 * @param active
	 *            the active to set
	 */
	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * @return the tags
	 */
	public ArrayList<String> getTags() {
		return tags;
	}

	/**
	 * @param tags
	 *            the tags to set
	 */
	public void setTags(ArrayList<String> tags) {
		this.tags = tags;
	}

	/**
	 * @return the sequence
	 */
	public KeyframeSequence getSequence() {
		return sequence;
	}

	/**
	 * @param sequence
	 *            the sequence to set
	 */
	public void setSequence(KeyframeSequence sequence) {
		this.sequence = sequence;
	}

}
