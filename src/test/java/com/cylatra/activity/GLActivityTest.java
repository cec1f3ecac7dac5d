package com.cylatra.activity;

import android.content.Intent;
import android.view.MotionEvent;

import com.cylatra.R;
import com.cylatra.views.Plane3DView;

import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.time.Duration;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GLActivityTest {
	private int indexCount;
	private FloatBuffer vertices;

	@Test
	public void drawsAPlanePerMockContactAndATapFliesThemOneSlot() {
		GLActivity activity = Robolectric.buildActivity(GLActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), GLActivity.class)).setup().get();
		Plane3DView view = (Plane3DView) activity.findViewById(R.id.plane3dView);
		// Records what the view hands to GL: the index count and the vertex array (x, y, z).
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class[] {GL10.class}, (p, m, args) -> {
			// glDrawElements(mode, count, type, indices): the second argument is the index count.
			if (m.getName().equals("glDrawElements")) indexCount = (Integer) args[1];
			// glVertexPointer(size, type, stride, pointer): the fourth argument is the vertex
			// buffer.
			if (m.getName().equals("glVertexPointer")) vertices = (FloatBuffer) args[3];
			return null;
		});
		// Render is an inner class of the view. Calling onDrawFrame directly with the recording
		// proxy draws a frame without any GL surface.
		Plane3DView.Render render = view.new Render();
		render.onDrawFrame(gl);
		// The mock account logs in with 11 contacts: two triangles each. The last one is selected:
		// turned by 45 degrees at z = 0, the others flat behind it.
		assertEquals(11 * 6, indexCount);
		// Vertex 40 is the first corner of the eleventh plane, at four corners a plane. Its x is
		// -0.5 * cos 45° = -0.3536.
		assertEquals(-0.3536f, vertices.get(40 * 3), 1e-3f);
		// This is the z of the first plane's first corner.
		assertEquals(-1f, vertices.get(2), 1e-3f);

		// A tap on the left half selects the previous plane; after the 200 ms flight it is in
		// front and the old selection is last in the row.
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// Moves the shadow clock past the flight, so the next frame shows the end state without
		// waiting in real time.
		ShadowSystemClock.advanceBy(Duration.ofMillis(200));
		render.onDrawFrame(gl);
		// After the tap, the tenth plane (vertex 36) is the turned one in front, and the eleventh
		// lies flat at x = -0.5, z = -1.
		assertEquals(-0.3536f, vertices.get(36 * 3), 1e-3f);
		assertEquals(-1f, vertices.get(40 * 3 + 2), 1e-3f);
		assertEquals(-0.5f, vertices.get(40 * 3), 1e-3f);
	}
}
