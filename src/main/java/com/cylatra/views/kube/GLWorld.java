package com.cylatra.views.kube;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Shapes drawn together from shared buffers with one texture. generate() builds the buffers from
 * the shapes added so far; shapes change their points from the UI thread while draw() runs on the
 * GL thread, so both lock the world.
 */
public class GLWorld {
	public int textureID;

	private final List<GLShape> shapes = new ArrayList<GLShape>();
	private FloatBuffer vertexBuffer;
	private FloatBuffer texBuffer;
	private IntBuffer colorBuffer;
	private ShortBuffer indexBuffer;
	private int indexCount;

	public synchronized void addShape(GLShape shape) {
		shapes.add(shape);
	}

	public synchronized void generate() {
		int vertexCount = 0;
		indexCount = 0;
		for (GLShape shape : shapes) {
			// Offsets follow the order shapes were added; shapes added after this stay at -1 and
			// are not drawn until generate() runs again.
			shape.firstVertex = vertexCount;
			vertexCount += shape.vertices.length / 3;
			indexCount += shape.indices.length;
		}
		// 4 bytes a float: 3 per point, 2 per texture coordinate, 4 fixed-point channels per
		// colour.
		vertexBuffer = allocate(vertexCount * 3 * 4).asFloatBuffer();
		texBuffer = allocate(vertexCount * 2 * 4).asFloatBuffer();
		colorBuffer = allocate(vertexCount * 4 * 4).asIntBuffer();
		indexBuffer = allocate(indexCount * 2).asShortBuffer();
		for (GLShape shape : shapes) {
			// Texture coordinates are written only here; put() refreshes points and colours.
			texBuffer.put(shape.texCoords);
			for (short index : shape.indices) {
				// Indices are 16-bit, read by GL as unsigned, so the world's points must stay
				// under 65536.
				indexBuffer.put((short) (shape.firstVertex + index));
			}
			put(shape);
		}
	}

	private static ByteBuffer allocate(int size) {
		// Direct, native-order buffers, as GL reads them in place.
		return ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
	}

	/**
	 * Writes the shape's transformed points and its colour into the buffers.
	 */
	synchronized void put(GLShape shape) {
		// Before generate() there are no buffers nor a place for this shape.
		if (shape.firstVertex < 0) return;
		vertexBuffer.position(shape.firstVertex * 3);
		vertexBuffer.put(shape.transform.apply(shape.vertices));
		colorBuffer.position(shape.firstVertex * 4);
		for (int i = 0; i < shape.vertices.length / 3; i++) {
			colorBuffer.put(shape.color.red).put(shape.color.green).put(shape.color.blue).put(shape.color.alpha);
		}
	}

	public synchronized void draw(GL10 gl) {
		if (indexCount == 0) return;
		// put() leaves positions mid-buffer, and GL reads each pointer from its position.
		vertexBuffer.position(0);
		texBuffer.position(0);
		colorBuffer.position(0);
		indexBuffer.position(0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureID);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glColorPointer(4, GL10.GL_FIXED, 0, colorBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texBuffer);
		gl.glDrawElements(GL10.GL_TRIANGLES, indexCount, GL10.GL_UNSIGNED_SHORT, indexBuffer);
	}
}
