package rs.lib.gl;

import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

/**
 * The EGL display, context and window surface of one render thread: start makes the context,
 * createSurface binds a window to it, swap shows a frame, finish drops the context and terminate
 * lets the display go.
 */
class EGLHelper {
	private final EGLConfigChooser configChooser;
	private final EGLContextFactory contextFactory;
	private final EGLWindowSurfaceFactory surfaceFactory;
	private final GLWrapper glWrapper;

	private EGL10 egl;
	private EGLDisplay eglDisplay;
	private EGLSurface eglSurface;
	private EGLContext eglContext;
	EGLConfig eglConfig;

	EGLHelper(EGLConfigChooser configChooser, EGLContextFactory contextFactory,
			EGLWindowSurfaceFactory surfaceFactory, GLWrapper glWrapper, int debugFlags) {
		this.configChooser = configChooser;
		this.contextFactory = contextFactory;
		this.surfaceFactory = surfaceFactory;
		this.glWrapper = glWrapper;
	}

	/**
	 * Opens the display once and makes a new context on it.
	 */
	public void start() {
		// The EGL object, display and config are kept across start calls; only the context is new
		// each time, so start after finish reuses the open display.
		if (egl == null) {
			egl = (EGL10) EGLContext.getEGL();
		}
		if (eglDisplay == null) {
			eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
			// eglInitialize needs the version out-array; its values are not read.
			egl.eglInitialize(eglDisplay, new int[2]);
		}
		if (eglConfig == null) {
			eglConfig = configChooser.chooseConfig(egl, eglDisplay);
		}
		// Each call makes a new context and overwrites the field, so finish must come first to
		// destroy the old one.
		eglContext = contextFactory.createContext(egl, eglDisplay, eglConfig);
		if (eglContext == null || eglContext == EGL10.EGL_NO_CONTEXT) {
			throw new RuntimeException("createContext failed, error=" + egl.eglGetError());
		}
		// A surface is needed before swap; createSurface makes it.
		eglSurface = null;
	}

	/**
	 * Replaces any earlier window surface by one on the holder and makes it current.
	 */
	public GL createSurface(SurfaceHolder holder) {
		// The old surface is unbound and destroyed before a new one is made on the window.
		destroySurface();
		eglSurface = surfaceFactory.createWindowSurface(egl, eglDisplay, eglConfig, holder);
		if (eglSurface == null || eglSurface == EGL10.EGL_NO_SURFACE) {
			throw new RuntimeException("createWindowSurface failed, error=" + egl.eglGetError());
		}
		if (!egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
			throw new RuntimeException("eglMakeCurrent failed, error=" + egl.eglGetError());
		}
		// The GL comes from the context, wrapped only when a wrapper was given.
		GL gl = eglContext.getGL();
		if (glWrapper != null) {
			gl = glWrapper.wrap(gl);
		}
		return gl;
	}

	/**
	 * Shows the frame; returns false when the context was lost.
	 */
	public boolean swap() {
		// Only EGL_CONTEXT_LOST reported after the swap gives false; any other error still returns
		// true.
		egl.eglSwapBuffers(eglDisplay, eglSurface);
		return egl.eglGetError() != EGL11.EGL_CONTEXT_LOST;
	}

	private void destroySurface() {
		if (eglSurface != null && eglSurface != EGL10.EGL_NO_SURFACE) {
			// Unbinds first, so the surface is no longer current when it is destroyed.
			egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			surfaceFactory.destroySurface(egl, eglDisplay, eglSurface);
			eglSurface = null;
		}
	}

	public void finish() {
		// The surface goes before the context it was current with; the display stays open until
		// terminate.
		destroySurface();
		if (eglContext != null) {
			contextFactory.destroyContext(egl, eglDisplay, eglContext);
			eglContext = null;
		}
	}

	/**
	 * Call after finish; the next start opens the display again.
	 */
	public void terminate() {
		if (eglDisplay != null) {
			egl.eglTerminate(eglDisplay);
			eglDisplay = null;
		}
	}
}
