/*
 * Tracker with empty start, stop and release hooks; losing the target pauses it.
 */
package com.cysavan.tracker;

public class IdleTracker extends Tracker {

	@Override
	public void onStop() {

	}

	@Override
	public void onStart() {

	}

	@Override
	public void onRelease() {

	}

	@Override
	public void onLost() {
		setPaused(true);
	}
}
