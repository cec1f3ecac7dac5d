package com.cylatra.views.kube;

/**
 * Opaque colour with 16.16 fixed-point channels (0x10000 is full intensity), as GL_FIXED colour
 * arrays take them.
 */
public class GLColor {
	final int red;
	final int green;
	final int blue;
	/**
	 * Always fully opaque; 0x10000 is 1.0 in 16.16 fixed point.
	 */
	final int alpha = 0x10000;

	public GLColor(int red, int green, int blue) {
		this.red = red;
		this.green = green;
		this.blue = blue;
	}
}
