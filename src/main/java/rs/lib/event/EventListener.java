/*
 * Callback interface that EventDispatcher and Signal call with each delivered event.
 */
package rs.lib.event;

public interface EventListener {
	
	abstract void onEvent (Event event);

}
