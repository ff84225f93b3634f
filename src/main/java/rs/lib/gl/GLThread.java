/*
 * Runs a dedicated rendering thread that owns an EGL context and window surface and drives a
 * GLSurfaceView.Renderer. Callers on other threads change shared flags under the RenderLock
 * monitor and wake the thread with notifyAll. These flags cover surface presence, pause, size,
 * render requests and exit. guardedRun waits on that monitor until queued events are pending or a
 * frame can be drawn, then does the EGL and renderer work outside the lock. Context creation is
 * gated by RenderLock ownership, and surface loss is reported back to surfaceDestroyed through the
 * surfaceReleased flag.
 */
package rs.lib.gl;

import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

import rs.lib.Log2;

public class GLThread extends Thread {
	/**
	 * Assigned by surfaceCreated outside the lock and read by the render thread when it creates
	 * the EGL window surface.
	 */
	public SurfaceHolder holder;

	GLThread(GLSurfaceView.Renderer renderer, EGLConfigChooser chooser,
			EGLContextFactory contextFactory,
			EGLWindowSurfaceFactory surfaceFactory, GLWrapper wrapper,
			int dbgFlags) {
		this.renderer = renderer;
		this.configChooser = chooser;
		this.contextFactory = contextFactory;
		this.windowSurfaceFactory = surfaceFactory;
		this.glWrapper = wrapper;
		this.debugFlags = dbgFlags;
	}

	@Override
	public void run() {
		setName("GLThread " + getId());

		try {
			guardedRun();
		} catch (InterruptedException e) {
			// fall thru and exit normally
		} finally {
			// onThreadExit marks the thread exited and frees ownership, so a caller blocked in
			// surfaceDestroyed stops waiting even if guardedRun threw.
			this.lock.onThreadExit(this);
		}
		this.renderer = null;
	}

	/**
	 * Must be called while holding the lock; the flag is cleared first so the EGL context is
	 * finished only once per acquisition, and ownership is handed back so it can be acquired
	 * again.
	 */
	private void releaseEglContextLocked() {
		if (this.hasEglContext) {
			this.hasEglContext = false;
			this.eglHelper.finish();
			this.lock.releaseOwnership(this);
		}
	}

	private void guardedRun() throws InterruptedException {
		this.eglHelper = new EGLHelper(this.configChooser,
				this.contextFactory, this.windowSurfaceFactory,
				this.glWrapper, this.debugFlags);
		try {
			GL10 gl = null;
			boolean createEglContext = false;
			boolean createEglSurface = false;
			boolean lostEglContext = false;
			boolean sizeChanged = true;

			// Starts true so onSurfaceCreated runs for the first surface; it is set again whenever
			// a fresh context is created.
			boolean createGlInterface = true;
			boolean hasEvent = false;
			int w = 0;
			int h = 0;

			while (!shouldExit()) {
				synchronized (this.lock) {
					// Decides the next step under the lock and leaves only by break (events
					// pending, or a frame can be drawn) or by return on exit; otherwise it waits.
					while (true) {
						if (this.paused) {
							releaseEglContextLocked();
						}
						if (!this.hasSurface) {
							// surfaceReleased makes the release and the notify happen once per
							// surface loss; the notify wakes surfaceDestroyed.
							if (!this.surfaceReleased) {
								releaseEglContextLocked();
								this.surfaceReleased = true;
								this.lock.notifyAll();
							}
						} else if ((!this.hasEglContext) && (!this.paused)
								&& this.lock.tryAcquireOwnership(this)) {
							// A new context forces one frame even in RENDERMODE_WHEN_DIRTY, and
							// createEglContext is carried into lostEglContext when that frame is
							// taken.
							this.hasEglContext = true;
							this.eglHelper.start();
							this.requestRender = true;
							createEglContext = true;
						}
						if (this.exited) {
							return;
						}

						// Pending events win over drawing and are checked before the pause test,
						// so queued events still run while paused.
						if (this.hasPendingEvent) {
							this.hasPendingEvent = false;
							hasEvent = true;
							break;
						} else {
							if (!this.paused) {
								// Drawing needs a surface, a context, a positive size and either a
								// request or continuous mode; after a resize to 0 by 0, for
								// example, the thread keeps waiting.
								if ((this.hasSurface)
										&& (this.hasEglContext) && (this.width > 0)
										&& (this.height > 0)
										&& ((this.requestRender)
												|| (this.renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY))) {
									w = this.width;
									h = this.height;
									// a size change recreates the surface
									createEglSurface = this.sizeChanged;
									this.sizeChanged = false;
									// A surface that returns after being released always gets a
									// new EGL surface, and waiters are woken.
									if (this.hasSurface
											&& this.surfaceReleased) {
										createEglSurface = true;
										this.surfaceReleased = false;
										this.lock.notifyAll();
									}
									lostEglContext = createEglContext;
									createEglContext = false;
									hasEvent = false;
									this.requestRender = false;
									break;
								}
							}
							// wait releases the lock, and any setter's notifyAll makes the loop
							// re-check every flag.
							this.lock.wait();
						}
					}
				}

				if (hasEvent) {
					// Events run outside the lock one at a time, in queue order, until the queue
					// is empty or an event triggers exit.
					while (true) {
						Runnable e = dequeueEvent();
						if (e == null) {
							break;
						}
						e.run();
						if (shouldExit()) {
							break;
						}
					}
				} else {
					// A fresh context invalidates the old surface and GL state, so both the
					// surface and onSurfaceCreated are redone.
					if (lostEglContext) {
						createEglSurface = true;
						createGlInterface = true;
					}
					if (createEglSurface) {
						gl = (GL10) this.eglHelper
								.createSurface(this.holder);
						createEglSurface = false;
						// Every new surface is followed by onSurfaceChanged with the size captured
						// under the lock.
						sizeChanged = true;
					}

					if (createGlInterface
							&& this.renderer != null) {
						this.renderer.onSurfaceCreated(gl,
								this.eglHelper.eglConfig);
						createGlInterface = false;
					}

					if (sizeChanged && this.renderer != null) {
						this.renderer.onSurfaceChanged(gl, w, h);
						sizeChanged = false;
					}

					if (w > 0 && h > 0) {
						if (this.renderer != null) {
							this.renderer.onDrawFrame(gl);
						}
						this.eglHelper.swap();
						// The 10 ms pause after each swap caps continuous mode at about 1000 / 10
						// = 100 frames per second, fewer once draw time is added.
						Thread.sleep(10);
					}
				}

			}

		} finally {
			/*
			 * clean-up everything...
			 */
			synchronized (this.lock) {
				// Taken under the lock because releaseEglContextLocked requires it; the helper is
				// terminated after the context is finished.
				releaseEglContextLocked();
				this.eglHelper.terminate();
			}
		}
	}

	private boolean shouldExit() {
		synchronized (this.lock) {
			return this.exited;
		}
	}

	public void setRenderMode(int mode) {
		// Only values from RENDERMODE_WHEN_DIRTY to RENDERMODE_CONTINUOUSLY are accepted; the
		// thread is woken only when switching to continuous, since WHEN_DIRTY waits for
		// requestRender.
		if (mode < GLSurfaceView.RENDERMODE_WHEN_DIRTY
				|| GLSurfaceView.RENDERMODE_CONTINUOUSLY < mode) {
			throw new IllegalArgumentException("renderMode");
		}
		synchronized (this.lock) {
			this.renderMode = mode;
			if (mode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) {
				this.lock.notifyAll();
			}
		}
	}

	public void requestRender() {
		synchronized (this.lock) {
			this.requestRender = true;
			this.lock.notifyAll();
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		this.holder = holder;
		synchronized (this.lock) {
			this.hasSurface = true;
			this.lock.notifyAll();
		}
	}

	public void surfaceDestroyed() {
		synchronized (this.lock) {
			this.hasSurface = false;
			this.lock.notifyAll();
			// Blocks the caller until the render thread has released the EGL context for this
			// surface, or the thread has died or exited; an interrupt is re-flagged and waiting
			// continues.
			while ((!this.surfaceReleased) && (isAlive()) && (!this.exited)) {
				try {
					this.lock.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	public void onPause() {
		synchronized (this.lock) {
			this.paused = true;
			this.lock.notifyAll();
		}
	}

	public void onResume() {
		synchronized (this.lock) {
			this.paused = false;
			this.requestRender = true;
			this.lock.notifyAll();
		}
	}

	public void onWindowResize(int w, int h) {
		synchronized (this.lock) {
			this.width = w;
			this.height = h;
			// The field is copied into createEglSurface, so the next frame rebuilds the EGL
			// surface at the new size.
			this.sizeChanged = true;
			this.lock.notifyAll();
		}
	}

	public void requestExitAndWait() {
		synchronized (this.lock) {
			this.exited = true;
			this.lock.notifyAll();
		}
		// If interrupted while joining, the interrupt flag is restored and the method returns
		// without waiting further.
		try {
			join();
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
	}

	public void queueEvent(Runnable r) {
		// Lock order is this, then the RenderLock; dequeueEvent takes only this, so the two never
		// hold the locks in opposite order.
		synchronized (this) {
			if (this.paused) {
				Log2.warn("GLWallpaperService.queueEvent(), pause mode, r...\n" + r);
			}
			this.eventQueue.add(r);
			synchronized (this.lock) {
				this.hasPendingEvent = true;
				this.lock.notifyAll();
			}
		}
	}

	private GLSurfaceView.Renderer renderer;
	private EGLConfigChooser configChooser;
	private EGLContextFactory contextFactory;
	private EGLWindowSurfaceFactory windowSurfaceFactory;
	private GLWrapper glWrapper;
	private int debugFlags;
	private EGLHelper eglHelper;
	private final RenderLock lock = new RenderLock();
	private boolean hasSurface;
	private boolean surfaceReleased;
	private boolean paused;
	private boolean sizeChanged = true;
	private boolean hasEglContext;
	private ArrayList<Runnable> eventQueue = new ArrayList<Runnable>();
	private boolean hasPendingEvent;
	public boolean exited = false;
	private int width = 0;
	private int height = 0;
	private boolean requestRender = true;
	private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;

	/**
	 * Shared by RenderLock's synchronized methods, which are the only code that reads or writes
	 * it.
	 */
	private GLThread owner;

	/**
	 * Removes from the front for FIFO order and returns null when empty, which ends the event
	 * loop.
	 */
	private Runnable dequeueEvent() {
		synchronized (this) {
			Runnable r = null;
			if (this.eventQueue.size() > 0) {
				r = this.eventQueue.remove(0);
			}
			return r;
		}
	}

	private class RenderLock {
		/**
		 * Succeeds when the context slot is free or already held by g, so repeated calls by the
		 * owner keep returning true.
		 */
		public synchronized boolean tryAcquireOwnership(GLThread g) {
			if ((owner == g) || (owner == null)) {
				owner = g;
				notifyAll();
				return true;
			}
			return false;
		}

		public synchronized void releaseOwnership(GLThread g) {
			if (owner == g) {
				owner = null;
			}
			notifyAll();
		}

		public synchronized void onThreadExit(GLThread g) {
			g.exited = true;
			if (owner == g) {
				owner = null;
			}
			notifyAll();
		}
	}
}
