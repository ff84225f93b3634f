package rs.lib.ui3;

import rs.lib.render.DisplayObjectContainer;

/**
 * Calls a handler when its display object is tapped: a TapDetector with the add and remove
 * calls that the landscape parts use.
 */
public class TapListener extends TapDetector {

	public interface Handler extends Handler2 {
	}

	public interface Callback extends Handler2 {
	}

	/**
	 * Any Handler2 is accepted, not only Handler or Callback.
	 */
	public void add(DisplayObjectContainer target, Handler2 handler) {
		attach(target, handler);
	}

	public void remove() {
		detach();
	}

	/**
	 * Same as remove: both just detach.
	 */
	public void clear() {
		detach();
	}
}
