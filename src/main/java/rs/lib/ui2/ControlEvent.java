/*
 * Event named "rsControl" carrying the Container that raised it.
 */
package rs.lib.ui2;

import rs.lib.event.Event;

public class ControlEvent extends Event {
	public final Container control;
	
	public ControlEvent(Container context) {
		super("rsControl");
		control = context;
	}
}
