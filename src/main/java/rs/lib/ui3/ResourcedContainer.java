/*
 * Container whose refresh schedules a DeferredAction that later runs doReloadResources, a hook
 * subclasses override; disposal releases the action and drops it.
 */
package rs.lib.ui3;

import rs.lib.render.DisplayObjectContainer;
import rs.lib.thread.DeferredAction;

public class ResourcedContainer extends DisplayObjectContainer {
	private DeferredAction resources = new DeferredAction(new Runnable() {
		@Override
		public void run() {
			doReloadResources();
		}
	}, "ResourcedContainer.reloadResources()");

	@Override
	protected void doDispose() {
		resources.release();
		resources = null;
	}

	public void refresh() {
		reloadResources();
	}

	private void reloadResources() {
		resources.schedule();
	}

	protected void doReloadResources() {
		// override
	}


}
