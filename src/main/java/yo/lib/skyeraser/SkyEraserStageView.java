/*
 * A GLSurfaceView that renders continuously through an OpenGL ES 2.0 RenderContext. It sets
 * created and re-dispatches a "created" event on its events Signal when the renderer's lifecycle
 * signal fires. dispose detaches that listener and releases and nulls both the renderer and the
 * thread controller.
 */
package yo.lib.skyeraser;

import android.content.Context;
import android.opengl.GLSurfaceView;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.render.RenderContext;
import rs.lib.thread.AbstractThreadController;
import rs.lib.thread.GlSurfaceThreadController;

public class SkyEraserStageView extends GLSurfaceView {

	private AbstractThreadController threadController = new GlSurfaceThreadController(this);
	public RenderContext renderer;
	/**
	 * Reacts to every event on lifecycleEvents without checking its type.
	 */
	private EventListener createdListener = new EventListener() {

		@Override
		public void onEvent(Event e) {
			created = true;
			events.dispatch(new Event("created"));
		}
	};
	private boolean paused = false;

	public Signal events = new Signal();
	public boolean created = false;

	public SkyEraserStageView(Context context) {
		super(context);

		// GLSurfaceView requires the client version to be set before setRenderer is called.
		setEGLContextClientVersion(2);

		renderer = new RenderContext(threadController, "skyeraser");
		renderer.lifecycleEvents.add(createdListener);
		setRenderer(renderer);
		setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
	}

	/**
	 * After this call, renderer and getThreadController return null.
	 */
	public void dispose() {
		renderer.lifecycleEvents.remove(createdListener);
		renderer.dispose();
		renderer = null;
		threadController.dispose();
		threadController = null;
	}

	@Override
	public void onPause() {
		paused = true;
		super.onPause();
	}

	@Override
	public void onResume() {
		if (paused) {
			paused = false;
		}
		super.onResume();
	}


    public AbstractThreadController getThreadController() {
        return threadController;
    }
}
