/*
 * Shows a panorama body inside a GLSurfaceView and turns it by pan and tilt angles in degrees,
 * driven by one-finger drags, two-finger pinch zoom and programmatic spins. Touch handling and
 * play/playFov write velocity fields. A background loop, under the shared lock, decays those
 * velocities, adds them into pan and tilt, wraps and clamps the angles, requests a frame, sleeps,
 * and parks on the lock when idle. The inner renderer applies zoom changes to the projection and
 * rotates the model view before the body draws. play, playFov and stop call the controller
 * listener directly, so it must be set first.
 */
package com.weltaria.easypano.gl;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class RenderView extends GLSurfaceView {

	/**
	 * movedX and movedY are per-step velocities in pixels, converted to degrees through fov; for
	 * example, a 100 px step on a 1000 px wide view at fov 70 adds 7 degrees of pan.
	 */
	private float movedX = 0, movedY = 0, initX = 0, initY = 0, pan = 0,
			tilt = 0, fov = 70, ratio;
	private int width, height;
	/**
	 * Boxed Integer used only as the monitor: the loop waits on it and writers notify it.
	 */
	private Integer lock = 1;
	private boolean downed = false;
	private long renderTime;
	private boolean running = true;
	private IBody panoBody;
	private boolean play = false;
	private Thread renderThread;
	private Runnable renderLoop = new Runnable() {

		// Kept across iterations and bounded to 25..100 ms and to the last frame time plus 10; for
		// example, renderTime 5 gives 15, which is then raised to 25.
		long sleepTime = 100;

		@Override
		public void run() {
			while (running) {
				synchronized (lock) {

					if (!(movedX == 0 && movedY == 0 && movedFov == 0)) {

						if (!play) {
							// Without playback each pass keeps 90% of the velocity, so 10 becomes
							// 9, then 8.1.
							movedX *= 0.9f;
							movedY *= 0.9f;
							movedFov *= 0.9f;
						}

						// Once the squared magnitude drops below 0.1, all velocities are zeroed,
						// which makes the idle wait below fire.
						if (movedX * movedX + movedY * movedY + movedFov
								* movedFov < 0.1) {
							movedX = 0;
							movedY = 0;
							movedFov = 0;
						} else {
							pan += (movedX * fov / (float) width);
							tilt += (movedY * fov / (float) height);
						}
					}

					// Wraps pan into 0..360 and clamps tilt to straight up or down.
					while (pan > 360)
						pan -= 360;

					while (pan < 0) {
						pan += 360;
					}

					if (tilt < -90)
						tilt = -90;

					if (tilt > 90)
						tilt = 90;

					requestRender();

					if (sleepTime > renderTime + 10)
						sleepTime = renderTime + 10;

					if (sleepTime > 100)
						sleepTime = 100;

					if (sleepTime < 25)
						sleepTime = 25;
					try {
						if (sleepTime > 0) {
							Thread.sleep(sleepTime);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Idle until touch or playback wakes the thread again
					if (((movedX == 0 && movedY == 0 && movedFov == 0) || (downed && !play))) {
						try {
							// Also parks while a finger is down without playback, so drags move
							// the view only through onTouchEvent; ACTION_UP, play, playFov or
							// surface teardown wakes it.
							lock.wait();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

	};
	private ControllerListener controllerListener;
	/**
	 * lastDistance is the previous pinch distance in pixels; 0 means the pinch has no baseline
	 * yet.
	 */
	private double lastDistance = 0, movedFov = 0;
	/**
	 * Once two pointers moved, single-finger drags are ignored until ACTION_UP, since initX/initY
	 * would be stale.
	 */
	private boolean doubleMov = false;

	/**
	 * Requires setPanoBody beforehand; panoBody is null again after destroy.
	 */
	public void loadResource(IResourceLoadListener onResourceLoadListener) {
		panoBody.loadResource(onResourceLoadListener);
	}

	/**
	 * Sets a horizontal spin of movedX pixels per step; while play is true the loop applies it
	 * without decay.
	 */
	public void play(float movedX) {
		// Measured before the velocity is overwritten, so the lock is notified only when the
		// thread may be parked. Both happen under the lock, so the render thread cannot decay the
		// old velocity over the new one in between.
		synchronized (lock) {
			boolean started = this.movedX * this.movedX + movedY * movedY + movedFov
					* movedFov > 0.1 ? true : false;
			this.movedX = movedX;
			this.movedY = 0;
			this.movedFov = 0;
			play = true;
			controllerListener.started(this);
			if (!started)
				lock.notifyAll();
		}
	}

	/**
	 * Sets a zoom velocity and then calls stop, so play is false and the loop decays the zoom like
	 * a fling.
	 */
	public void playFov(float movedFov) {
		boolean started = movedX * movedX + movedY * movedY + this.movedFov
				* this.movedFov > 0.1 ? true : false;
		this.movedFov = movedFov;
		stop();
		if (!started)
			synchronized (lock) {
				lock.notifyAll();
			}
	}

	public void stop() {
		play = false;
		controllerListener.stopped(this);
	}

	public ControllerListener getControllerListener() {
		return controllerListener;
	}

	public void setControllerListener(ControllerListener controllerListener) {
		this.controllerListener = controllerListener;
	}

	public RenderView(Context context) {
		super(context);
		initRender();
	}

	public RenderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initRender();
	}

	public void initRender() {
		Render renderer = new Render();
		setRenderer(renderer);
		// Frames are drawn only on requestRender, issued by the loop and by touch handling.
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		super.surfaceCreated(holder);
		Log.e("RenderView", "surfaceCreated");
		running = true;
		// A thread that ended when the surface went is replaced by a new one.
		if (renderThread == null || !renderThread.isAlive()) {
			renderThread = new Thread(renderLoop);
			renderThread.start();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		super.surfaceDestroyed(holder);
		Log.e("RenderView", "surfaceDestroyed");
		running = false;
		// Wakes the thread if it is parked, so that it ends.
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	/**
	 * Ends the loop, wakes and interrupts the thread, and releases the body.
	 */
	public void destroy() {
		running = false;
		if (renderThread != null)
			try {
				synchronized (lock) {
					lock.notifyAll();
				}
				renderThread.interrupt();
			} catch (Exception e) {
				e.printStackTrace();
			}
		renderThread = null;
		if (panoBody != null)
			panoBody.destroy();
		panoBody = null;
	}

	class Render implements GLSurfaceView.Renderer {

		private double lastMovedFov = 0;

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			if (panoBody != null) {
				panoBody.onCreated(gl, config);
			}

			gl.glDisable(GL10.GL_DITHER);
			gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
			gl.glClearColor(1, 1, 1, 1);
			gl.glEnable(GL10.GL_CULL_FACE);
			gl.glShadeModel(GL10.GL_SMOOTH);
			gl.glEnable(GL10.GL_DEPTH_TEST);
			glInited = true;
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			RenderView.this.width = width;
			RenderView.this.height = height;
			// Resets zoom to 70 degrees on each size change and rebuilds the projection with the
			// new aspect ratio.
			fov = 70;

			gl.glViewport(0, 0, width, height);
			ratio = width / (float) height;
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadIdentity();
			GLU.gluPerspective(gl, fov, ratio, 0.01f, 10.0f);

			gl.glMatrixMode(GL10.GL_MODELVIEW);

		}

		@Override
		public void onDrawFrame(GL10 gl) {
			long startTime = SystemClock.currentThreadTimeMillis();
			if (panoBody != null) {
				gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
				// A pinch that shrinks the finger distance by 50 px gives movedFov 10, taking fov
				// from 70 to 80, kept within 20..120.
				if (movedFov != 0 && lastMovedFov != movedFov) {
					fov += movedFov;
					if (fov < 20)
						fov = 20;
					if (fov > 120)
						fov = 120;
					gl.glMatrixMode(GL10.GL_PROJECTION);
					gl.glLoadIdentity();
					GLU.gluPerspective(gl, fov, ratio, 0.01f, 10.0f);
					gl.glMatrixMode(GL10.GL_MODELVIEW);
				} else {
					gl.glMatrixMode(GL10.GL_MODELVIEW);
					gl.glLoadIdentity();
				}

				GLU.gluLookAt(gl, 0, 0, 0, 0, 0, 0, 0, 1, 0);

				gl.glPushMatrix();

				gl.glMatrixMode(GL10.GL_MODELVIEW);
				gl.glLoadIdentity();
				// Vertices are turned by pan about the y axis first, then by tilt about the x
				// axis.
				gl.glRotatef(tilt, 1, 0, 0);
				gl.glRotatef(pan, 0, 1, 0);

				panoBody.render(gl);

				gl.glPopMatrix();
			}
			// Thread CPU time of the frame, read by the loop to shorten its sleep.
			renderTime = SystemClock.currentThreadTimeMillis() - startTime;
		}

	}

	public void setPanoBody(IBody panoBody) {
		this.panoBody = panoBody;
	}

	private boolean glInited = false;

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// Touches are ignored until the GL surface has been set up.
		if (glInited) {
			float x = e.getX();
			float y = e.getY();

			switch (e.getAction()) {
			case MotionEvent.ACTION_DOWN:
				initX = x;
				initY = y;
				downed = true;
				break;
			case MotionEvent.ACTION_UP:
				downed = false;
				// Clears the pinch baseline so the next pinch does not jump.
				lastDistance = 0;
				if (doubleMov)
					doubleMov = false;
				// Lifting a finger ends a spin; otherwise it wakes the loop so the last drag step
				// continues as momentum.
				if (play) {
					stop();
				} else
					synchronized (lock) {
						lock.notifyAll();
					}
				break;
			case MotionEvent.ACTION_MOVE:
				if (e.getPointerCount() == 2) {
					float x1 = e.getX(0);
					float x2 = e.getX(1);
					float y1 = e.getY(0);
					float y2 = e.getY(1);
					doubleMov = true;

					double distance = (x2 - x1) * (x2 - x1) + (y2 - y1)
							* (y2 - y1);
					distance = Math.sqrt(distance);

					if (lastDistance != 0) {
						movedFov = (lastDistance - distance) / 5;
						requestRender();
					}
					lastDistance = distance;

				} else if (!doubleMov) {
					// The last step's delta stays in movedX/movedY and becomes the fling velocity
					// after release.
					movedX = x - initX;
					movedY = y - initY;

					pan += movedX * fov / (float) width;
					tilt += movedY * fov / (float) height;
					initX = x;
					initY = y;

					while (pan > 360)
						pan -= 360;

					while (pan < 0) {
						pan += 360;
					}

					if (tilt < -90)
						tilt = -90;

					if (tilt > 90)
						tilt = 90;

					requestRender();

				}
			}
		}
		return true;
	}

	/**
	 * Notified when play starts a spin and when stop ends playback.
	 */
	public interface ControllerListener {
		public void started(RenderView view);

		public void stopped(RenderView view);
	}
}
