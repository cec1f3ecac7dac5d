package com.cylatra.views.kube;

/**
 * A w by h rectangle centred on (x, y, z), facing +z, with the whole texture on it.
 */
public class GLPlane extends GLShape {
	public GLPlane(GLWorld world, float x, float y, float z, float w, float h) {
		// Corners go counter-clockwise from bottom-left; texture v is flipped so the image's top
		// row sits on top.
		super(world,
				new float[] {x - w / 2, y - h / 2, z, x + w / 2, y - h / 2, z, x + w / 2, y + h / 2, z, x - w / 2, y + h / 2, z},
				new float[] {0, 1, 1, 1, 1, 0, 0, 0},
				new short[] {0, 1, 2, 0, 2, 3});
	}
}
