/*
 * Renders one plane per added contact as a carousel in OpenGL ES 1.0. The selected plane sits at
 * the far left, turned by ANGLE, and the rest fan out to the right, coming nearer the camera the
 * further right they lie. A tap on the right half selects the next plane in list order and a tap
 * on the left half selects the previous one. Each move records every plane's current pose,
 * advances selectedPlane and schedules a FlightAnimation toward the new pose. The renderer runs
 * the scheduler and draws the world on the GL thread, while addContact and updatePlanes take the
 * same view lock.
 */
package com.cylatra.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.opengl.GLES10;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.cylatra.R;
import com.cylatra.kernel.IMS.Contact;
import com.cylatra.util.EventDispatcher;
import com.cylatra.views.kube.AnimationScheduler;
import com.cylatra.views.kube.FlightAnimation;
import com.cylatra.views.kube.GLColor;
import com.cylatra.views.kube.GLPlane;
import com.cylatra.views.kube.GLShape;
import com.cylatra.views.kube.GLWorld;
import com.cylatra.views.kube.M4;

import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class Plane3DView extends GLSurfaceView {
	private GLWorld world = new GLWorld();
	/**
	 * List order is the carousel order; next and prev step through it without wrapping.
	 */
	private List<GLShape> shapeList = new LinkedList<GLShape>();
	private AnimationScheduler scheduler = new AnimationScheduler();
	/**
	 * The fixed seed gives contacts the same colours in every run.
	 */
	private Random random = new Random(6);
	private EventDispatcher<Listener> dispatcher = new EventDispatcher<Listener>();
	/**
	 * Forty-five degrees; only the selected plane is turned, by -ANGLE about Y.
	 */
	private static float ANGLE = (float) (Math.PI/4);
	private static int ANIMATION_TIME_MS = 200;
	
	/**
	 * Horizontal spread of the carousel, set in onSurfaceChanged; it is 0 until then, so earlier
	 * layouts put every plane at x 0.
	 */
	private float localWidth;
	
	public Plane3DView(Context context) {
		super(context);
		init();
	}
	
	public Plane3DView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init() {
		// Eight bits per RGBA channel, a 16-bit depth buffer for GL_DEPTH_TEST and no stencil; the
		// alpha bits let the surface be translucent.
		setEGLConfigChooser(8 ,8, 8, 8, 16, 0);
		setRenderer(new Render());
		getHolder().setFormat(PixelFormat.TRANSLUCENT);
		// A translucent surface drawn above the window lets pixels cleared to alpha 0 show what
		// lies behind the view.
		setZOrderOnTop(true);
	}
	
	public void addListener(Listener listener) {
		dispatcher.addListener(listener);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the initial press counts: x at or past half the width steps forward, anything else
		// steps back, and listeners hear only of a step that returned true.
		if(event.getAction()==MotionEvent.ACTION_DOWN) {
			if(event.getX()>=getWidth() / 2.0f)  {
				if(next()) {
					for(Listener l : dispatcher.getListeners()) {
						l.onNext();
					}
				}
			} else {
				if(prev()) {
					for(Listener l : dispatcher.getListeners()) {
						l.onPrev();
					}
				}
			}
		}
		// The event still reaches GLSurfaceView, and its result is returned.
		return super.onTouchEvent(event);
	}
	
	public class Render implements Renderer {
		public FloatBuffer texBuffer;
		
		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			gl.glDisable(GL10.GL_DITHER);

			gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);

			gl.glClearColor(0, 0, 0, 0);
			gl.glEnable(GL10.GL_CULL_FACE);
			gl.glShadeModel(GL10.GL_SMOOTH);
			gl.glEnable(GL10.GL_DEPTH_TEST);
		}

		public void onSurfaceChanged(GL10 gl, int width, int height) {
			gl.glViewport(0, 0, width, height);
			// With an 800x480 surface, ratio is 1.667, the near-plane half-width is 0.333 and
			// localWidth is 1.667*0.2*2*1.1 ≈ 0.733, which is 10% wider than the near plane.
			float ratio = (float) width / height;
			localWidth = ratio*0.2f*2*1.1f;
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadIdentity();
			// The near plane is at 2 and the far plane at 12, with a half-height of 0.2; scaling
			// the half-width by the aspect ratio keeps pixels square.
			gl.glFrustumf(-ratio*0.2f, ratio*0.2f, -0.2f, 0.2f, 2, 12);
			
			GLES10.glActiveTexture(GL10.GL_TEXTURE0);
			GLES10.glShadeModel(GL10.GL_SMOOTH);
			GLES10.glEnable(GL10.GL_DEPTH_TEST);
			GLES10.glEnable(GL10.GL_TEXTURE_2D); // Enable texture mapping

			int texture[] = new int[1];
			GLES10.glGenTextures(texture.length, texture, 0);
			
			GLES10.glBindTexture(GL10.GL_TEXTURE_2D, texture[0]);
	        
			GLES10.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,	GL10.GL_LINEAR);
			GLES10.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,	GL10.GL_LINEAR);
			GLES10.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,	GL10.GL_CLAMP_TO_EDGE);
			GLES10.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,	GL10.GL_CLAMP_TO_EDGE);
			
			// GL_REPLACE makes textured fragments take the texture colour alone, ignoring the
			// colour set with glColor4f in each frame.
			GLES10.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
			
			InputStream is = getContext().getResources().openRawResource(R.drawable.default_avatarf);
			Bitmap bitmap;
			try {
				bitmap = BitmapFactory.decodeStream(is);
			} finally {
				try {
					is.close();
				} catch(IOException e) {
					// Ignore.
				}
			}
	
			// The pixels are uploaded into the bound texture, so the Bitmap can be recycled right
			// after.
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
			
			bitmap.recycle();
			
			world.textureID = texture[0];

			// Plane positions depend on the localWidth just computed, so updatePlanes is rerun;
			// post moves it to the UI thread, where it takes the view lock like addContact.
			post(new Runnable() {
				@Override
				public void run() {
					updatePlanes();
				}
			});
		}

		public void onDrawFrame(GL10 gl) {
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

			
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadIdentity();

			// Сместить камеру
			gl.glTranslatef(0, 0, -3f);
			
			// The camera sits 3 units back, and the world is halved in size before drawing.
			gl.glScalef(0.5f, 0.5f, 0.5f);


			gl.glColor4f(0.7f, 0.7f, 0.7f, 1);
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			
			// Animations advance before the world is drawn so each frame shows current positions.
			// The view's lock keeps the UI thread's adding and placing of planes out of the frame.
			synchronized (Plane3DView.this) {
				scheduler.schedule();
			
				// Рисуем мир
				world.draw(gl);
			}
		}
	}
	
	public synchronized void addContact(Contact contact) {
		GLShape shape = new GLPlane(world,0,0,0,1,1);
		// Java's % keeps the dividend's sign, so nextInt()%0x8000 lies in -0x7FFF..0x7FFF and each
		// channel lands in 1..0xFFFF; for example, -5 gives 32763.
		shape.setColor(new GLColor(random.nextInt()%0x8000+0x8000,
								   random.nextInt()%0x8000+0x8000,
								   random.nextInt()%0x8000+0x8000));
		world.addShape(shape);
		shapeList.add(shape);
		world.generate();
		// The newest plane becomes the selection, so after a batch of adds the last contact is
		// selected and updatePlanes lays out all planes around it.
		selectedPlane = shape;
		updatePlanes();
		
	}
	
	/**
	 * Counts the steps from the selected plane to plane i, wrapping past the end of the list. With
	 * 5 planes and the selection at 3, i 1 gives 1-3+5 = 3 and i 4 gives 1.
	 */
	private int getCircularIndex(int i) {
		int selectedIndex = shapeList.indexOf(selectedPlane);
		if (i == selectedIndex) return 0;
		int result = i - selectedIndex;
		if (result<0) result += shapeList.size();
		return result;
	}
	
	private float getXForPlane(int index) {
		return getXForPlaneCirc(getCircularIndex(index));
	}
	/**
	 * Circular index 0 is parked at -localWidth, and the others spread evenly from delta up to
	 * localWidth. With 5 planes and localWidth 0.8, delta is 0.2 and indexes 1..4 sit at 0.2, 0.4,
	 * 0.6 and 0.8. A lone plane only ever has index 0, so delta is never computed for it.
	 */
	private float getXForPlaneCirc(int index) {
		if (index == 0) return -localWidth;
		float delta = localWidth / (shapeList.size() - 1f);
		return index * delta;
	}
	private float getZForPlane(int index) {
		return getZForPlaneCirc(getCircularIndex(index));
	}
	/**
	 * Circular index 0 stays at depth 0, and the rest run from -1 at index 1 toward 0; with 5
	 * planes they sit at -1, -0.75, -0.5 and -0.25.
	 */
	private float getZForPlaneCirc(int index) {
		if (index == 0) return 0;
		float delta = 1f / (shapeList.size() - 1f);
		return -delta * (shapeList.size()-index);
	}
	private float getAngleForPlane(int index) {
		return index == shapeList.indexOf(selectedPlane) ? -ANGLE : 0;
	}
	private float getAngleForPlaneCirc(int index) {
		return index == 0 ? -ANGLE : 0;
	}
	
	private GLShape selectedPlane;
	/**
	 * Rebuilds every plane's transform from scratch from the current selection; the lock keeps a
	 * frame from showing the planes half placed.
	 */
	private synchronized void updatePlanes() {
		for (GLShape shape : shapeList) {
			shape.reset();
		}
		M4 m = new M4();
		m.setIdentity();
		for (int i=0; i<shapeList.size(); i++) {
			float x = getXForPlane(i);
			float z = getZForPlane(i);
			M4 rotated = m.rotateY(getAngleForPlane(i));
			M4 mm = rotated.translate(x, 0, z);
			GLShape shape = shapeList.get(i);
			shape.transform(mm);
			shape.setPositionInfo(x, 0, 0);
		}
	}
	
	public boolean prev() {
		int index = shapeList.indexOf(selectedPlane);
		// Stops at the first plane; there is no wrap-around.
		if (index>0) {
			GLShape[] startShapes = new GLShape[shapeList.size()];
			float[][] coords = new float[2][shapeList.size()];
			float[] angles = new float[shapeList.size()];
			//Set startShapes, coords and angles
			index = 0;
			for (GLShape shape : shapeList) {
				int circInd = getCircularIndex(index);
				startShapes[circInd] = shape;
				coords[0][circInd] = getXForPlane(index);
				coords[1][circInd] = getZForPlane(index);
				angles[circInd] =
					getAngleForPlane(index);
				index++; 
			}
			// Stepping back raises every circular index by one. The old selection moves from 0 to
			// 1, the plane at n-1 becomes the new selection at 0, and each i in between moves to
			// i+1.
			selectedPlane = shapeList.get(shapeList.indexOf(selectedPlane)-1);
			
			FlightAnimation a = new FlightAnimation(
					startShapes[0],
					angles[0], getAngleForPlaneCirc(1),
					coords[0][0], getXForPlaneCirc(1),
					coords[1][0], getZForPlaneCirc(1));
			// Each animation runs for ANIMATION_TIME_MS, from the captured pose to the pose of the
			// new circular index.
			scheduler.addAnimation(a).start(ANIMATION_TIME_MS);
			
			a = new FlightAnimation(
					startShapes[startShapes.length-1],
					angles[startShapes.length-1], getAngleForPlaneCirc(0),
					coords[0][startShapes.length-1], getXForPlaneCirc(0),
					coords[1][startShapes.length-1], getZForPlaneCirc(0));
			scheduler.addAnimation(a).start(ANIMATION_TIME_MS);
			
			for (int i=1; i<startShapes.length-1; i++) {
				a = new FlightAnimation(
						startShapes[i],
						angles[i], getAngleForPlaneCirc(i+1),
						coords[0][i], getXForPlaneCirc(i+1),
						coords[1][i], getZForPlaneCirc(i+1));
				
				scheduler.addAnimation(a).start(ANIMATION_TIME_MS);
			}
			return true;
		} else {
			return false;
		}
		
	}
	
	

	public boolean next() {
		int index = shapeList.indexOf(selectedPlane);
		// Stops at the last plane; there is no wrap-around.
		if (index<shapeList.size()-1) {
			GLShape[] startShapes = new GLShape[shapeList.size()];
			float[][] coords = new float[2][shapeList.size()];
			float[] angles = new float[shapeList.size()];

			//Set startShapes, coords and angles
			index = 0;
			for (GLShape shape : shapeList) {
				int circInd = getCircularIndex(index);
				startShapes[circInd] = shape;
				coords[0][circInd] =
					getXForPlane(index);
				coords[1][circInd] =
					getZForPlane(index);
				angles[circInd] =
					getAngleForPlane(index);
				index++; 
			}
			// Stepping forward lowers every circular index by one. Index 1 becomes the selection,
			// the old selection drops to n-1, and each i from 2 upward moves to i-1; for n = 4,
			// indexes 0,1,2,3 go to 3,0,1,2.
			selectedPlane = shapeList.get(shapeList.indexOf(selectedPlane)+1);
	
			
			FlightAnimation a = new FlightAnimation(
					startShapes[0],
					angles[0], getAngleForPlaneCirc(startShapes.length-1),
					coords[0][0], getXForPlaneCirc(startShapes.length-1),
					coords[1][0], getZForPlaneCirc(startShapes.length-1));
			scheduler.addAnimation(a).start(ANIMATION_TIME_MS);
			
			a = new FlightAnimation(
					startShapes[1],
					angles[1], getAngleForPlaneCirc(0),
					coords[0][1], getXForPlaneCirc(0),
					coords[1][1], getZForPlaneCirc(0));
			scheduler.addAnimation(a).start(ANIMATION_TIME_MS);
			
			
			for (int i=2; i<startShapes.length; i++) {
				a = new FlightAnimation(
						startShapes[i],
						angles[i], getAngleForPlaneCirc(i-1),
						coords[0][i], getXForPlaneCirc(i-1),
						coords[1][i], getZForPlaneCirc(i-1));
				
				scheduler.addAnimation(a).start(ANIMATION_TIME_MS);
			}
			
			return true;
		} else {
			return false;
		}
		
	}
	
	/**
	 * Called on the UI thread after a tap has moved the selection.
	 */
	public interface Listener {
		void onPrev();
		void onNext();
	}
}
