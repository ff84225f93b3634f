/*
 * Thread controller that posts runnables to a GLSurfaceView's event queue and exposes that view as
 * its renderer.
 */
package rs.lib.thread;

import android.opengl.GLSurfaceView;

import rs.lib.Log2;
import rs.lib.util.CoreUtil;

public class GlSurfaceThreadController extends AbstractThreadController {
	private GLSurfaceView view;

	public GlSurfaceThreadController(GLSurfaceView view) {
		super();
		this.view = view;
	}

	@Override
	public void dispose() {
		// The view is cleared first, so a post after dispose is logged with a stack trace instead
		// of being queued.
		view = null;
		super.dispose();
	}

	@Override
	public GLSurfaceView getRenderer() {
		return view;
	}

	@Override
	public void post(Runnable runnable) {
		if (view == null) {
			Log2.error("GLSurfaceViewThreadController.queueEvent(), myView is null", 
					CoreUtil.stackTraceToString(new RuntimeException()));
		} else {
			view.queueEvent(runnable);
		}

	}
}
