/*
 * Turns the motion events of one target into tap callbacks. A down records the start point, a move
 * beyond the drag threshold on either axis marks a drag, and an up without a drag passes the event
 * to the handler. attach must come before detach, and detach without attach throws.
 */
package rs.lib.ui3;

import android.view.MotionEvent;

import rs.lib.Constants2;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.MotionEventWrapper;
import rs.lib.render.Point2;

public class TapDetector {

	public static interface Handler2 {
		void handle(MotionEventWrapper event);
	}
	
	private DisplayObjectContainer target;
	private Handler2 handler;
	private Point2 dragStart;
	private boolean dragged;
	
	private EventListener motionListener = new EventListener() {

		@Override
		public void onEvent(Event event) {
			onMotion((MotionEventWrapper)event);
		}
		
	};
	
	public boolean consumeTaps = true;
	
	public TapDetector () {
	}
	
	public void attach(DisplayObjectContainer target, Handler2 handler) {
		this.target = target;
		this.target.onMotion.add(motionListener);
		this.handler = handler;
	}

	public void detach() {
		boolean isAdded = target != null;
		if (!isAdded) throw new RuntimeException("TapListener is not added yet");
		target.onMotion.remove(motionListener);
		handler = null;
		target = null;
	}

	private void onMotion(MotionEventWrapper event) {
		// Every event is marked consumed. Only an up that ends a tap can clear the flag, and only
		// when consumeTaps is true.
		event.consumed = true;
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				dragStart = new Point2(event.getX(), event.getY());
				dragged = false;
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				if (dragStart == null) {
					Log2.warning("ACTION_MOVE, myDragStartPoint is null");
					return;
				}
				int th = Constants2.dragThreshold;
				// From a down at (100, 100), a move to (104, 120) counts as a drag whenever the
				// threshold is below 20. dragged then stays true until the next down.
				boolean isDrag = Math.abs(dragStart.x - event.getX()) > th || Math.abs(dragStart.y - event.getY()) > th;
				if (isDrag) dragged = true;
				break;
			}
			case MotionEvent.ACTION_UP: {
				dragStart = null;
				if (!dragged) {
					if (consumeTaps) event.consumed = false;
					dispatch(event);
				}
				break;
			}
			
		}

	}

	private void dispatch(MotionEventWrapper event) {
		handler.handle(event);
	}

}
