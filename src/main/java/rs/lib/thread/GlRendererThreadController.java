/*
 * Thread controller whose post hands runnables to the GlRenderer's event queue; delayed work uses
 * the base class's time-sorted lists.
 */
package rs.lib.thread;

import rs.lib.gl.renderer.GlRenderer;

public class GlRendererThreadController extends AbstractThreadController {
	private GlRenderer renderer;

	public GlRendererThreadController(GlRenderer renderer) {
		super();
		this.renderer = renderer;
	}

	@Override
	public void post(Runnable runnable) {
		renderer.queueEvent(runnable);
	}
}
