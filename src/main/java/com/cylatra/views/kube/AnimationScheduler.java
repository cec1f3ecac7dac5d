package com.cylatra.views.kube;

import android.os.SystemClock;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Runs animations: schedule(), called once a frame, moves each started one to the current time
 * and drops those that have arrived.
 */
public class AnimationScheduler {
	private final List<FlightAnimation> animations = new LinkedList<FlightAnimation>();

	public synchronized FlightAnimation addAnimation(FlightAnimation animation) {
		animations.add(animation);
		return animation;
	}

	public synchronized void schedule() {
		long now = SystemClock.uptimeMillis();
		for (Iterator<FlightAnimation> i = animations.iterator(); i.hasNext();) {
			// Unstarted animations return false and stay queued; only arrived ones are removed,
			// after placing the shape at its end.
			if (i.next().step(now)) {
				i.remove();
			}
		}
	}
}
