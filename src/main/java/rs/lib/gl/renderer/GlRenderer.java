package rs.lib.gl.renderer;

/**
 * A renderer that runs its own GL thread and takes work onto it.
 */
public interface GlRenderer {
	/**
	 * Runs the runnable on the renderer's GL thread.
	 */
	void queueEvent(Runnable runnable);
}
