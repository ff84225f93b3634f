/*
 * Creates and destroys the window surface that EGLHelper binds to its context.
 */
package rs.lib.gl;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Makes a window surface on the given native window (a SurfaceHolder).
 */
class DefaultWindowSurfaceFactory implements EGLWindowSurfaceFactory {

	@Override
	public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display, EGLConfig config, Object nativeWindow) {
		// A null attribute list leaves every surface attribute at its EGL default.
		return egl.eglCreateWindowSurface(display, config, nativeWindow, null);
	}

	@Override
	public void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface) {
		// EGLHelper unbinds the surface from the current context before it calls this.
		egl.eglDestroySurface(display, surface);
	}
}
