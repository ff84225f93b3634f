/*
 * Holds one integer index, -1 until set, and dispatches changed only when a new value differs.
 */
package rs.lib.ui2;

import rs.lib.event.Signal;

public class IndexModel {
	public Signal changed = new Signal();
	private int index = -1;

	public IndexModel () {
		
	}
	
	public void setIndex (int value) {
		if (index != value) {
			index = value;
			changed.dispatch(null);
		}
	}
	
	public int getIndex () {
		return index;
	}
}
