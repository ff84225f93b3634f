/*
 * Maps event type strings to listener lists and delivers an event to every listener of its type,
 * either inline or by posting one task per listener to a ThreadController.
 */
package rs.lib.event;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import rs.lib.thread.ThreadController;

public class EventDispatcher {

	private Map<String, List<EventListener>> myListenersMap = new HashMap<String, List<EventListener>>();
	
	public EventDispatcher() {
		
	}
	

	public void addEventListener(String type, EventListener listener) {
	
		List<EventListener> arr = myListenersMap.get(type);
		if (arr == null) {
			// Copy-on-write lists let listeners add or remove listeners during a dispatch without
			// breaking the loop, which sees the list as it was; adding the same listener twice
			// makes it run twice.
			arr = new CopyOnWriteArrayList<EventListener>();
			myListenersMap.put(type, arr);
		}
		arr.add(listener);
	
	}

	public void removeEventListener(String type, EventListener listener) {
	
		List<EventListener> arr = myListenersMap.get(type);
		if (arr != null) arr.remove(listener);
	
	}

	
	public boolean dispatchEvent (final Event event) {
	
		final List<EventListener> listeners = myListenersMap.get(event.getType());

		// The target is set even when no listener exists.
		event.setTarget(this);
		
		if (listeners != null) {
			
			for (final EventListener listener: listeners) {
				listener.onEvent(event);
			}
			
		}


		// Always returns true.
		return true;
	}
	

	public boolean dispatchEvent (final Event event, ThreadController thread) {
	
		final List<EventListener> listeners = myListenersMap.get(event.getType());

		event.setTarget(this);
		
		if (listeners != null) {
			
			
			for (final EventListener listener: listeners) {
				// One posted task per listener, each holding the shared event object.
				thread.post(new Runnable() {
					
					@Override
					public void run() {
						listener.onEvent(event);
					}

					
				});
			}
			
		}


		return true;
	}


	public boolean hasEventListener(String type) {
		List<EventListener> listeners = myListenersMap.get(type);
		if (listeners == null) return false;
		// Removals can leave an empty list in the map, so the size is checked too.
		if (listeners.size() == 0) return false;
		return true;
	}

}
