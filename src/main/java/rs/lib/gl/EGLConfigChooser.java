package rs.lib.gl;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Picks the EGL frame buffer configuration the render thread draws with.
 */
public interface EGLConfigChooser {
	/**
	 * EGLHelper calls this once and keeps the result for every later context and surface.
	 */
	EGLConfig chooseConfig(EGL10 egl, EGLDisplay display);
}
