package com.cylatra.views.kube;

import android.os.SystemClock;

/**
 * Moves a shape between two places in a row: its angle about Y, x and z go linearly from the
 * first to the second value over the time given to start().
 */
public class FlightAnimation {
	private final GLShape shape;
	private final float a0, a1, x0, x1, z0, z1;
	private int duration;
	/**
	 * -1 means not started; volatile so a start() from another thread is seen by step().
	 */
	private volatile long startTime = -1;

	public FlightAnimation(GLShape shape, float a0, float a1, float x0, float x1, float z0, float z1) {
		this.shape = shape;
		this.a0 = a0;
		this.a1 = a1;
		this.x0 = x0;
		this.x1 = x1;
		this.z0 = z0;
		this.z1 = z1;
	}

	public void start(int durationMs) {
		duration = durationMs;
		startTime = SystemClock.uptimeMillis();
	}

	/**
	 * Places the shape where it stands at the given time; true once it has arrived.
	 */
	boolean step(long now) {
		if (startTime < 0) return false;
		// Clamped so a late frame lands exactly on the end; 100 ms into 400 gives t = 0.25. A
		// duration of 0 or less jumps straight there.
		float t = duration > 0 ? Math.min(1f, (now - startTime) / (float) duration) : 1f;
		float x = x0 + (x1 - x0) * t;
		float z = z0 + (z1 - z0) * t;
		M4 m = new M4();
		m.setIdentity();
		// transform() multiplies onto the current matrix, so it is cleared first or each frame's
		// movement would stack.
		shape.reset();
		shape.transform(m.rotateY(a0 + (a1 - a0) * t).translate(x, 0, z));
		shape.setPositionInfo(x, 0, 0);
		return t >= 1f;
	}
}
