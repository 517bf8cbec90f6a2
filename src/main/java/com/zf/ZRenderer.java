package com.zf;

import android.content.res.AssetManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;

import java.util.LinkedList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/*
 * An OpenGL view needs a renderer. This class interfaces with the JNI bridge and
 * handles the three most essential calls:
 * - when the view is created it calls the JNI to set up the base class
 * - when the view changes it passes the new dimensions to the game's base class
 * - each time a frame is drawn the platform-class passes the time since the last
 *   frame and the game's base class updates and draws the frame
 */
public abstract class ZRenderer implements GLSurfaceView.Renderer {
	public int width, height;
	public ZJNIManager jniManager;
	public AssetManager assetManager;
	/**
	 * Integer division: 1000 / 62 gives a 16 ms frame length.
	 */
	protected static int MAX_FPS = 62;
	protected static long FRAME_LENGTH = 1000 / MAX_FPS;
	protected final static boolean delayedDebug = "release".contains("debug");
	protected final static int delayedFrames = 200;

	protected static final int MAX_TOUCHES = 5;
	protected static TouchSequence[] touchsequences;


	static {
		touchsequences = new TouchSequence[MAX_TOUCHES];
		for (int i = 0; i < MAX_TOUCHES; i++)
			touchsequences[i] = new TouchSequence();
	}

	protected float[] accelerometerValues = new float[] { .0f, .0f, .0f };

	/**
	 * fps must be nonzero, or the division throws ArithmeticException. setFps(30) gives 1000 / 30
	 * = 33 ms per frame. The change is static, so it applies to every renderer.
	 */
	public void setFps(int fps) {
		MAX_FPS = fps;
		FRAME_LENGTH = 1000 / MAX_FPS;
	}

	public native void nativeOnDestroy();

	public native void nativeOnPause();

	public native void nativeOnResume();

	public native void nativeSaveState(Bundle map);

	public native void nativeRestoreState(Bundle savedState);

	// functions for native resolution emulation
	public native void nativeEmulateResolution(int x2, int y2);

	public native void nativeResetEmulatedResolution();

	public native boolean nativeBackPressed();
	public native boolean nativeMenuPressed();
	
	private native void nativeViewCreated(ZJNIManager jniManager, AssetManager assetManager);

	// these native functions let the native c++ code know about view, touch and sensor changes
	private native void nativeSurfaceCreated();

	private native void nativeSurfaceChanged(long width, long height);

	private native void nativePassTouch(float x, float y, int pointer, int eventType);

	private native void nativeDrawFrame(long deltaTime);

	private native void nativePassAccelerometer(float x, float y, float z);

	static long dt = 0;
	static long oldmills = 0, mills = 0;

	int delay = 0;

	/*
	 * draws a new frame by calling the native function and limits the frame rate to MAX_FPS
	 */
	private void drawFrame(long deltaTime) {
		nativeDrawFrame(deltaTime);
	
		// Throttling only applies below 60 fps; at 60 or above, frames run as fast as the GL
		// thread delivers them.
		if (MAX_FPS < 60) {
			// mills is taken at the start of onDrawFrame, so native update and draw time count
			// against the frame budget. At 30 fps with a 10 ms draw, it sleeps 33 - 10 = 23 ms.
			final long diffTime = System.currentTimeMillis() - mills;
			if (diffTime < FRAME_LENGTH)
				try {
					Thread.sleep(FRAME_LENGTH - diffTime);
				} catch (InterruptedException e) {
				}
		}
	}

	/*
	 * computes the time since the last frame, passes queued touches and accelerometer values
	 * to the native code and draws the frame
	 */
	public void onDrawFrame(GL10 gl) {

		oldmills = mills;
		mills = System.currentTimeMillis();
		// On the first frame there is no previous timestamp, so dt is 0 instead of the whole epoch
		// time.
		if (oldmills == 0)
			oldmills = mills;

		dt = mills - oldmills;

		boolean drawingAllowed = false;
		// The string test is false, so the else branch runs. nativeViewCreated is called once, on
		// the GL thread, before any touch, sensor or draw call reaches native code.
		if (delayedDebug) {
			delay++;
			if (delay == delayedFrames)
				nativeViewCreated(jniManager, assetManager);
			if (delay > delayedFrames)
				drawingAllowed = true;
		} else {
			if (delay == 0) {
				nativeViewCreated(jniManager, assetManager);
				delay = 1;
			}
			drawingAllowed = true;
		}
		if (drawingAllowed) {
			// The array index is the pointer id, so native code receives a stable id per finger.
			for (int i = 0; i < MAX_TOUCHES; i++)
				if (touchsequences[i].hasEvents())
					for (TouchSequence.TouchPoint point : touchsequences[i].drainEvents())
						nativePassTouch(point.x, point.y, i, point.action.ordinal());

			nativePassAccelerometer(accelerometerValues[0], accelerometerValues[1], accelerometerValues[2]);
			drawFrame(dt);
		}
	}

	/* 
	 * remaps accelerometer values to the given screen rotation
	 */
	public void onSensorChanged(SensorEvent event, int rotation) {
		switch (event.sensor.getType()) {
			case Sensor.TYPE_ACCELEROMETER:
				canonicalOrientationToScreenOrientation(rotation, event.values, accelerometerValues);
		}
	}

	/*
	 * is called when the opengl surface is ready to draw stuff, it then passes the height and width to the c++ code
	 */
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		this.width = width;
		this.height = height;

		nativeSurfaceChanged(width, height);
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		nativeSurfaceCreated();
	}

	/**
	 * Pointer ids of MAX_TOUCHES (5) or higher are dropped.
	 */
	protected void addEventToTouchSequences(int index, MotionEvent event, TouchSequence.TouchAction touchAction) {
		int pointer = MotionEventCompat.getPointerId(event, index);
		if (pointer < MAX_TOUCHES)
			touchsequences[pointer].addEvent(touchAction, MotionEventCompat.getX(event, index), MotionEventCompat.getY(event, index));
		// when the activity restarts, many different finger touches could result in the move-command preceed the down event
		// these have to be ignored
	}

	public void cancelAllTouches() {
		for (int i = 0; i < MAX_TOUCHES; i++)
			touchsequences[i].cancel();
	}

	public void clearTouchQueue() {
		for (int i = 0; i < MAX_TOUCHES; i++)
			touchsequences[i].clear();
	}

	/*
	 * processes the inputs from the users fingers for up to MAX_TOUCHES
	 */
	public boolean onTouchEvent(MotionEvent event) {
		int action = MotionEventCompat.getActionMasked(event), index = MotionEventCompat.getActionIndex(event);

		switch (action) {
			// DOWN and UP carry a single pointer, so index 0 is used. The POINTER_ variants use
			// the action index.
			case MotionEvent.ACTION_DOWN:
				addEventToTouchSequences(0, event, TouchSequence.TouchAction.DOWN);
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				addEventToTouchSequences(index, event, TouchSequence.TouchAction.DOWN);

				break;
			case MotionEvent.ACTION_UP:
				addEventToTouchSequences(0, event, TouchSequence.TouchAction.UP);
				break;
			case MotionEvent.ACTION_POINTER_UP:
				addEventToTouchSequences(index, event, TouchSequence.TouchAction.UP);
				break;
			case MotionEvent.ACTION_CANCEL:
				int pointerCount = MotionEventCompat.getPointerCount(event);
				for (int i = 0; i < pointerCount; i++) {
					addEventToTouchSequences(i, event, TouchSequence.TouchAction.CANCEL);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				int pointerCount2 = MotionEventCompat.getPointerCount(event);
				for (int i = 0; i < pointerCount2; i++) {
					addEventToTouchSequences(i, event, TouchSequence.TouchAction.MOVE);
				}
				break;
		}
		// The event is always reported as handled, including unknown actions.
		return true;
	}

	/**
	 * Remaps the accelerometer values from the device's natural orientation to the given
	 * screen rotation: x and y are flipped and swapped as the rotation requires, z is kept.
	 */
	static void canonicalOrientationToScreenOrientation(int rotation, float[] canonicalAccelerometer, float[] screenOrientedAccelerometer) {
		int flipX = 0, flipY = 1, swapXY = 2;

		final int[][] ACCELEROMETER_AXIS_SWAP = new int[][] {
				{ 1, -1, 0, 1 }, 				// Natural orientation
				{ -1, -1, 1, 0 }, 				// Landscape left
				{ -1, 1, 0, 1 }, 				// Upside down
				{ 1, 1, 1, 0 }
			};

		final int[] as = ACCELEROMETER_AXIS_SWAP[rotation];
		screenOrientedAccelerometer[0] = as[flipX] * canonicalAccelerometer[as[swapXY]];
		screenOrientedAccelerometer[1] = as[flipY] * canonicalAccelerometer[as[swapXY + 1]];
		screenOrientedAccelerometer[2] = canonicalAccelerometer[2];
	}

	/**
	 * Per-pointer queue, filled from the UI thread and drained on the GL thread, hence the
	 * synchronized methods. Invalid transitions are dropped: UP and CANCEL only follow DOWN or
	 * MOVE, DOWN only follows UP or CANCEL.
	 */
	static class TouchSequence {
		LinkedList<TouchPoint> points;

		/**
		 * Last action of points already drained, so transition checks continue across drains.
		 */
		TouchAction lastState = TouchAction.UP;

		class TouchPoint {
			public TouchAction action;
			public float x, y;

			TouchPoint(TouchAction action, float x, float y) {
				this.action = action;
				this.x = x;
				this.y = y;
			}

			void moveTo(float x, float y) {
				this.x = x;
				this.y = y;
			}
		}

		enum TouchAction {
			DOWN, MOVE, UP, CANCEL
		}

		public TouchSequence() {
			points = new LinkedList<TouchPoint>();
		}

		/**
		 * The list must not be empty, or getLast throws; callers check hasEvents first. A copy is
		 * returned so the caller can iterate without holding the lock.
		 */
		synchronized public List<TouchPoint> drainEvents() {
			//clone might not be fast enough -- in that case it needs to be reimplemented
			final List<TouchPoint> pointsClone = (List<TouchPoint>) points.clone();
			lastState = points.getLast().action;
			points.clear();
			return pointsClone;
		}

		synchronized public void addEvent(TouchAction action, float x, float y) {
			TouchAction lastAction = lastState;
			boolean hasEvents = false;
			if (!points.isEmpty()) {
				lastAction = points.getLast().action;
				hasEvents = true;
			}
			switch (action) {
				case UP:
					if (lastAction == TouchAction.DOWN || lastAction == TouchAction.MOVE)
						points.addLast(new TouchPoint(action, x, y));
					break;
				case DOWN:
					if (lastAction == TouchAction.UP || lastAction == TouchAction.CANCEL)
						points.addLast(new TouchPoint(action, x, y)); // TODO: consolidate repeated DOWN's ?
					break;
				case MOVE:
					// Consecutive pending MOVEs collapse into one point with the latest position.
					// hasEvents keeps a MOVE after a drained MOVE from editing a point that is
					// already gone.
					if (lastAction == TouchAction.MOVE && hasEvents)
						points.getLast().moveTo(x, y); // TODO: merge MOVE's in a way that preserves information
					else if (lastAction == TouchAction.DOWN || lastAction == TouchAction.MOVE)
						points.addLast(new TouchPoint(action, x, y));
					break;
				case CANCEL:
					if (lastAction == TouchAction.DOWN || lastAction == TouchAction.MOVE)
						points.addLast(new TouchPoint(action, x, y));
					break;
				default:
					break;
			}
		}

		synchronized public boolean hasEvents() {
			return !points.isEmpty();
		}

		public synchronized void cancel() {
			// Coordinates far off-screen. It is only queued if the finger is down.
			addEvent(TouchAction.CANCEL, -1000000, -1000000);
		}

		/**
		 * Keeps lastState, so the next event is still checked against the last drained action.
		 */
		public synchronized void clear() {
			points.clear();
		}

		@Override
		public synchronized String toString() {
			// Example output: "UP:DOWN->MOVE->".
			String strEvents = lastState.toString() + ":";
			for (TouchPoint point : points)
				strEvents += point.action.toString() + "->";
			return strEvents;
		}
	}
}
