/*
 * GL surface view that asks for an OpenGL ES 2 context and draws continuously through a
 * RenderContext. The RenderContext runs on the GL thread behind a GlSurfaceThreadController. When
 * the renderer's created signal fires, the view sets created and sends a "created" event on
 * lifecycleEvents. Each touch is copied and queued to the GL thread for the root stage, and
 * touchEvents also gets it at once on the calling thread. With Log2.keepGlRunning set, onPause
 * only marks the view as paused. The frame listener then suspends the surface later, and onResume
 * resumes the surface only if it was actually suspended.
 */
package yo.app.view;

import android.annotation.TargetApi;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.MotionEvent;

import java.util.ArrayList;

import rs.lib.AppContext;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.render.MotionEventWrapper;
import rs.lib.render.RenderContext;
import rs.lib.render.Stage;
import rs.lib.thread.AbstractThreadController;
import rs.lib.thread.GlSurfaceThreadController;

import yo.app.AppController;
import yo.host.Host;

/**
 * GL surface view that renders the app stage.
 */
@TargetApi(11)
public class AppGLSurfaceView extends GLSurfaceView {

	private AbstractThreadController threadController;
	private AppController app;
	public RenderContext renderer;
	private EventListener createdListener = new EventListener() {
		
		@Override
		public void onEvent(Event e) {
			AppGLSurfaceView.this.created = true;
			lifecycleEvents.dispatch(new Event("created"));
		}
	};
	/**
	 * This runs on every frame event. It posts to the main thread because GLSurfaceView.onPause
	 * waits for the GL thread to pause and is meant to be called from the UI thread.
	 */
	private EventListener pauseListener = new EventListener() {
		
		@Override
		public void onEvent(Event e) {
			AppContext.getInstance().mainThreadController.post(new Runnable() {
				public void run() {
					// These flags are checked when the runnable runs. A resume in between clears
					// paused, and surfacePaused stops the many frame posts from calling
					// super.onPause more than once.
					if (AppGLSurfaceView.this.paused && !AppGLSurfaceView.this.surfacePaused) {
						AppGLSurfaceView.this.surfacePaused = true;
						AppGLSurfaceView.super.onPause();
					}
				}
			});
		}
	};
	public Signal touchEvents = new Signal();
	private boolean paused = false;
	private boolean surfacePaused = false;
	public Signal lifecycleEvents = new Signal();
	/**
	 * Objects that live as long as the view; debug builds put the app's sound context here.
	 */
	public ArrayList<Object> components = new ArrayList<Object>();
	public boolean created = false;
	
	public AppGLSurfaceView(AppController app) {
		super(app.getContext());
		this.app = app;
		threadController = new GlSurfaceThreadController(this);
		
		setEGLContextClientVersion(2);
		
		renderer = new RenderContext(threadController, "app");
		renderer.frameEvents.add(pauseListener);
		renderer.logLevel = Log2.glLogLevel;
		renderer.createdSignal.add(createdListener);
		
		try {
			// Asks for 8 bits each of red, green, blue and alpha, no depth buffer and 1 stencil
			// bit. A failure is stored in Host.initError rather than thrown, so construction goes
			// on.
			super.setEGLConfigChooser(8, 8, 8, 8, 0, 1);
		}
		catch (Exception e) {
			Host.getInstance().initError = e;
		}
		
        setRenderer(renderer);  
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
	
		// Keeps the EGL context across pauses when the debug flag allows it. This call needs API
		// 11 or later.
		if (Build.VERSION.SDK_INT >= 11 && Log2.preserveGlContext) {
			setPreserveEGLContextOnPause(true);
		}

	}
	
	/**
	 * After release, renderer and threadController are null. Touch runnables still waiting on the
	 * GL thread then return without dispatching, and getRootContainer in StageViewHolder returns
	 * null.
	 */
	public void release() {
		renderer.frameEvents.remove(pauseListener);
		renderer.createdSignal.remove(createdListener);
		renderer.dispose();
		renderer = null;
		threadController = null;
	}
	
	@Override
	public void onPause() {
		paused = true;
		if (Log2.keepGlRunning) return; // the surface is then paused later from pauseListener
		super.onPause();
	}
	
	@Override
	public void onResume() {
		if (paused) {
			paused = false;
		}
		if (Log2.keepGlRunning && !surfacePaused) return; // the surface was never paused
		super.onResume();
		surfacePaused = false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The event is copied because Android may reuse the original after this method returns,
		// while the queued runnable reads it later on the GL thread. The copy is recycled there
		// after it is dispatched.
		final MotionEvent copy = MotionEvent.obtain(ev);
		final long timestamp = System.currentTimeMillis();
		queueEvent(new Runnable() {
			
			@Override
			public void run() {
				if (threadController == null) return;
				Stage stage = app.getViewHolder().getRootContainer();
				if (stage == null) return;
				stage.dispatchTouch(copy, timestamp);
				copy.recycle();
			}
		});
		// Listeners get the original event right away on the calling thread, with a fresh
		// timestamp.
		touchEvents.dispatch(new MotionEventWrapper(ev, System.currentTimeMillis()));
		return true;
	}
	 
	public AbstractThreadController getThreadController() {
		return threadController;
	}
}
