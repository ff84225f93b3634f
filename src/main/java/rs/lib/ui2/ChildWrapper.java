/*
 * Wraps one child container, sizes itself to that child's size, and places the child at the
 * child's own pivot offset. The wrapper's bounds then cover the child even when its pivot is
 * moved. The wrapper listens for the child's resize and invalidates itself. The updating flag
 * keeps resizes made during its own layout from starting another invalidation.
 */
package rs.lib.ui2;

import rs.lib.event.Event;
import rs.lib.event.EventListener;

/**
 * Container that surrounds a child container so we can move pivot
 *
 */
public class ChildWrapper extends Container {
	private Container child;
	private boolean updating = false;
	/**
	 * Ignores resizes raised while doLayout runs, because the layout itself validates the child
	 * and resizes the wrapper.
	 */
	private EventListener childResizeListener = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			if (!updating) invalidate();
		}
	};

	ChildWrapper () {
		this(null);
	}
	
	public ChildWrapper (Container child) {
		if (child != null) setChild(child);
	}
	
	@Override
	protected void doLayout () {
		updating = true;
		// With no child the wrapper keeps a 20 by 20 size.
		float w = 20;
		float h = 20;
		if (child != null) {
			child.validate();
			w = child.getWidth();
			h = child.getHeight();
		}
		setSizeInternal(w, h, false);
		if (child != null) {
			// Moving the child by its pivot puts its pivoted origin inside the wrapper. For
			// example, a pivot of (10, 5) gives a position of (10, 5).
			child.setX(child.getPivotX());
			child.setY(child.getPivotY());
		}
		updating = false;
	}

	public void setChild (Container value) {
		// Listener and child membership always move together: the old child loses both before the
		// new one gains them.
		if (child != value) {
			if (child != null) {
				child.onResize.remove(childResizeListener);
				this.removeChild(child);
			}
			child = value;
			if (value != null) {
				addChild(value);
				child.onResize.add(childResizeListener);
			}
			invalidate();
		}
	}

}
