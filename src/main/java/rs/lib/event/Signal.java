/*
 * Keeps an ordered list of listeners and calls each one in turn on dispatch; removals made while a
 * dispatch runs are held in a pending set and applied once it ends. The flag and the list changes
 * are guarded by the object's monitor, but the listener loop runs without the lock.
 */
package rs.lib.event;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import rs.lib.Log2;

/**
 * A low level signal that passes events to its registered listeners.
 * 
 * Listeners are held strongly - don't forget to use remove.
 * 
 *
 */
public class Signal {

	
	private ArrayList<EventListener> listeners = new ArrayList<EventListener>();
	private Set<EventListener> pendingRemoval;
	private boolean dispatching = false;
	
	
	public Signal() {
		
	}
	
	
	public void dispatch(Event event) {
		synchronized(this) {
			if (listeners == null) return;
			dispatching = true;
		}
		
		// The count is read once, so listeners added during this dispatch are not called until the
		// next one.
		int count = listeners.size();
		for (int i = 0; i < count; i++) {
			EventListener listener = listeners.get(i);
			listener.onEvent(event);
		}
		
		synchronized(this) {
			
			dispatching = false;
			if (pendingRemoval != null && pendingRemoval.size() != 0) {
				for (EventListener listener: pendingRemoval) listeners.remove(listener);
				pendingRemoval.clear();
			}
			
		}
		
		
	}
	
	
	public void add(EventListener listener) {
		
		synchronized(this) {
			
			if (listener == null) {
				Log2.warning("Signal.add(), listener is null");
				return;
			}

			if (listeners != null && listeners.contains(listener)) {
				
				// Adding a listener whose removal is pending cancels the removal instead of adding
				// it twice.
				if (pendingRemoval != null && pendingRemoval.contains(listener)) {
					pendingRemoval.remove(listener);
				} else {
					Log2.warning("Signal.add(), listener is already added");
					Log2.logStackTrace();
				}
				return;
			}
			
			if (listeners == null) listeners = new ArrayList<EventListener>();
			listeners.add(listener);
		}
		
	}
	

	public void addListener(EventListener listener) {
		add(listener);
	}

	public void removeListener(EventListener listener) {
		remove(listener);
	}

	public void remove(EventListener listener) {
		
		synchronized(this) {
			
			// removal is deferred until the running dispatch has finished
			if (dispatching) {
				if (pendingRemoval == null) pendingRemoval = new HashSet<EventListener>();
				pendingRemoval.add(listener);
			} else {
				// Outside a dispatch the listener leaves the list at once; removing a listener
				// that is not there does nothing.
				listeners.remove(listener);
			}
			
		}
	}
	
	
	public void clear() {
		synchronized (this) {
			if (listeners != null) listeners.clear();
		}
	}
	
	
	public boolean contains(EventListener listener) {
		return listeners.contains(listener);
	}
	
	
}
