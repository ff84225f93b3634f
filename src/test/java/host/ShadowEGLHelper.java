// Host stand-in: the device's EGL display, context and window surface behind rs.lib.gl.EGLHelper.
package host;

import android.view.SurfaceHolder;

import javax.microedition.khronos.opengles.GL;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the EGL context of the live wallpaper's render thread (rs.lib.gl.GLThread), which
 * makes it through rs.lib.gl.EGLHelper: Robolectric, the app's host, has no EGL driver, and the
 * javax.microedition.khronos.egl classes stay outside its sandbox (their native calls fail), so the
 * thread would die before its first frame. Here the context and window surface are always there
 * and a frame is always shown; GLThread still decides when the renderer's onSurfaceCreated,
 * onSurfaceChanged and onDrawFrame run, with no GL object and no config (GL calls draw nothing
 * under Robolectric). Registered for every test and the start command in robolectric.properties.
 */
@Implements(className = "rs.lib.gl.EGLHelper", isInAndroidSdk = false)
public class ShadowEGLHelper {

    /**
     * Nothing to set up: there is no EGL display or config here.
     */
    @Implementation
    protected void start() {
    }

    @Implementation
    protected GL createSurface(SurfaceHolder holder) {
        // No GL object exists here, so null stands in for one.
        return null;
    }

    @Implementation
    protected boolean swap() {
        // A frame always counts as shown.
        return true;
    }

    /**
     * Nothing to release, as start and createSurface set nothing up.
     */
    @Implementation
    protected void finish() {
    }

    @Implementation
    protected void terminate() {
    }
}
