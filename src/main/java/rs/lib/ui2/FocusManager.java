/*
 * Tracks which Container has focus and moves focus between registered focusables with D-pad keys
 * from Android key events. handleKeyEvent consumes down and multiple D-pad actions and calls
 * moveFocus. moveFocus compares the global bounds of the focused control with each visible
 * focusable and calls setFocused(true) on the nearest one in the pressed direction, without
 * writing the focused field itself. Listeners hear focusChangedEvent on each change of focused
 * control, and edgeEvent when a left move finds no target.
 */
package rs.lib.ui2;

import java.util.ArrayList;

import android.view.KeyEvent;

import rs.lib.event.Signal;
import rs.lib.render.IntRect;
import rs.lib.render.KeyEventWrapper;
import rs.lib.render.Point2;
import rs.lib.ui3.DisplayUtil;

public class FocusManager {
	public Signal focusChangedEvent;
	public Signal edgeEvent;
	private Container focused;
	private ArrayList<Container> focusables;
	private UiManager owner;
	
	public FocusManager(UiManager owner) {
		this.focusChangedEvent = new Signal();
		this.edgeEvent = new Signal();
		this.focusables = new ArrayList<Container>();
		this.owner = owner;
	}
	
	public void clearFocusables() {
		this.focusables.clear();
		this.focusables = null;
	}

	public void setFocusedControl (Container value) {
		// Setting the control that already has focus does nothing and dispatches no event.
		if (this.focused == value) return;
		
		if (this.focused != null) {
			Container old = this.focused;
			// focused is cleared before old.setFocused(false), so a re-entrant call from that
			// control does not find it still focused.
			this.focused = null;
			old.setFocused(false);
		}
		
		this.focused = value;
		this.focusChangedEvent.dispatch(null);
	}

	public Container getFocusedControl() {
		return this.focused;
	}
	
	public boolean handleKeyEvent(KeyEventWrapper e) {
		int keyCode = e.getKeyEvent().getKeyCode();
		int action = e.getKeyEvent().getAction();
		boolean captured = false;
		// Key-up events return false, and ACTION_MULTIPLE repeats are treated like presses.
		if (action != KeyEvent.ACTION_DOWN && action != KeyEvent.ACTION_MULTIPLE)
			return false;

		switch(keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				this.moveFocus(keyCode);
				captured = true;
				break;
		}
		return captured;
	}

	private void moveFocus(int offset) {
		if (this.focusables.size() == 0) return;
		
		// With nothing focused, any D-pad key focuses the first registered focusable, whatever the
		// direction or its visibility.
		if (this.focused == null) {
			this.focusables.get(0).setFocused(true);
			return;
		}
		
		int dx = 0, dy = 0;
		if (offset == KeyEvent.KEYCODE_DPAD_LEFT) {
			dx = -1;
		} else if (offset == KeyEvent.KEYCODE_DPAD_RIGHT) {
			dx = 1;
		} else if (offset == KeyEvent.KEYCODE_DPAD_UP) {
			dy = -1;
		} else if (offset == KeyEvent.KEYCODE_DPAD_DOWN) {
			dy = 1;
		}
		
		IntRect boundsA = new IntRect();
		boundsA.set(0, 0, focused.getWidth(), focused.getHeight());
		DisplayUtil.localToGlobalRect(focused, boundsA, boundsA);
		
		Point2 gp = new Point2();

		Container bestControl = null;
		IntRect boundsB = new IntRect();
		// A candidate that is not in the pressed direction keeps this same large start value as
		// its distance. Because the comparison below is strict, such a candidate never replaces
		// the best and is never chosen.
		float shortestDistance = 9.223372E18F;

		int n = focusables.size();
		for (int i = 0; i < n; i++) {
			Container c = focusables.get(i);
			float distance = 9.223372E18F;
			if (c.isVisible() == false) continue;
			// Controls inside the focused one are skipped. The focused control's own bounds fail
			// every direction test below, so it gets no distance either.
			if (DisplayUtil.isDescendantOf(c, focused)) 
				continue;
			boundsB.set(0, 0, c.getWidth(), c.getHeight());
			
			DisplayUtil.localToGlobalRect(c, boundsB, boundsB);

			// Example moving right: the focused control spans x 0..100 and a candidate at x 120
			// gets distance 20. A candidate that starts inside the focused span gets a negative
			// distance, and the smallest distance wins.
			if (dx == 1 && boundsB.getX() > boundsA.getX() && boundsB.getBottom() > boundsA.getY()) {
				distance = boundsB.getX() - boundsA.getRight();
			} else if (dx == -1 && boundsB.getRight() < boundsA.getRight()) {
				distance = boundsA.getX() - boundsB.getRight();
			} else if (dy == 1 && boundsB.getY() > boundsA.getY()) {
				distance = boundsB.getY() - boundsA.getBottom();
			} else if (dy == -1 && boundsB.getBottom() < boundsA.getBottom()) {
				distance = boundsA.getY() - boundsB.getBottom();
			}

			if (distance < shortestDistance) {
				shortestDistance = distance;
				bestControl = c;
			}

		}
		
		// Only a left move with no target raises edgeEvent. Other directions with no target do
		// nothing.
		if (bestControl == null) {
			if (offset == KeyEvent.KEYCODE_DPAD_LEFT) {
				onEdgeReached();
			}
		} else {
			bestControl.setFocused(true);
		}
	}
	
	/**
	 * Adding the same control twice stores it twice, and each remove takes out one occurrence.
	 */
	public void setFocusable(Container control, boolean v) {
		if (v)
			this.focusables.add(control);
		else
			this.focusables.remove(control);
	}

	public void onEdgeReached() {
		this.edgeEvent.dispatch(null);
	}

	public void releaseFocus() {
		setFocusedControl(null);
	}
}
