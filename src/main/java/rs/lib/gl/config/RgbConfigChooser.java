package rs.lib.gl.config;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

import rs.lib.gl.EGLConfigChooser;

/**
 * Chooses an RGB 565 configuration, with a 16 bit depth buffer when asked, for the given OpenGL ES
 * client version. Stencil is always asked for, as the renderer draws masks with it.
 */
public class RgbConfigChooser implements EGLConfigChooser {
	/**
	 * The ES 2 renderable bit, which EGL10 does not define; 1 is the ES 1 bit.
	 */
	private static final int EGL_OPENGL_ES2_BIT = 4;

	private final boolean withDepthBuffer;
	private final int clientVersion;

	public RgbConfigChooser(boolean withDepthBuffer, int clientVersion) {
		this.withDepthBuffer = withDepthBuffer;
		this.clientVersion = clientVersion;
	}

	@Override
	public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
		// Any clientVersion other than 2 asks for an ES 1 renderable config.
		int[] spec = {
				EGL10.EGL_RED_SIZE, 5,
				EGL10.EGL_GREEN_SIZE, 6,
				EGL10.EGL_BLUE_SIZE, 5,
				EGL10.EGL_DEPTH_SIZE, withDepthBuffer ? 16 : 0,
				EGL10.EGL_STENCIL_SIZE, 8,
				EGL10.EGL_RENDERABLE_TYPE, clientVersion == 2 ? EGL_OPENGL_ES2_BIT : 1,
				EGL10.EGL_NONE};
		int[] count = new int[1];
		EGLConfig[] configs = new EGLConfig[1];
		// Only the first matching config is asked for; a false return or zero matches throws.
		if (!egl.eglChooseConfig(display, spec, configs, 1, count) || count[0] == 0) {
			throw new IllegalArgumentException("no EGL config matches, clientVersion=" + clientVersion);
		}
		return configs[0];
	}
}
