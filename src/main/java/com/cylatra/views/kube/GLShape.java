package com.cylatra.views.kube;

/**
 * A part of a GLWorld: its own points, texture coordinates and triangles. Its points go into the
 * world's buffers through its current transform, from the identity set by reset().
 */
public class GLShape {
	final GLWorld world;
	final float[] vertices;
	final float[] texCoords;
	final short[] indices;
	/**
	 * White by default, so the texture shows in its own colours.
	 */
	GLColor color = new GLColor(0x10000, 0x10000, 0x10000);
	M4 transform = new M4();
	/**
	 * Index of the first point in the world's buffers; -1 until the world is generated with it.
	 */
	int firstVertex = -1;
	float x, y, z;

	GLShape(GLWorld world, float[] vertices, float[] texCoords, short[] indices) {
		this.world = world;
		this.vertices = vertices;
		this.texCoords = texCoords;
		this.indices = indices;
		transform.setIdentity();
	}

	public void setColor(GLColor color) {
		this.color = color;
		world.put(this);
	}

	public void reset() {
		transform = new M4();
		transform.setIdentity();
		// Each change goes into the world at once; before generate() the world skips it.
		world.put(this);
	}

	public void transform(M4 m) {
		// Row vectors, so m applies after the transforms already set.
		transform = transform.multiply(m);
		world.put(this);
	}

	/**
	 * Records where the shape stands now.
	 */
	public void setPositionInfo(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
