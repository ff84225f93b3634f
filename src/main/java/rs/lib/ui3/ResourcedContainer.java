package rs.lib.ui3;

import rs.lib.render.DisplayObjectContainer;
import rs.lib.thread.DeferredAction;

public class ResourcedContainer extends DisplayObjectContainer {
	private DeferredAction resources;

	@Override
	protected void doDispose() {
		// Assumes resources was assigned before disposal; otherwise this throws a
		// NullPointerException.
		resources.release();
		resources = null;
	}

	public void refresh() {
		reloadResources();
	}

	private void reloadResources() {
		resources.schedule();
	}


}
