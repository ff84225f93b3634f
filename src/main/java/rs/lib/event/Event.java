/*
 * Carries a string type, a target that the dispatcher fills in and an optional Android Bundle of
 * extras; the constants name common event types.
 */
package rs.lib.event;

import android.os.Bundle;

public class Event {

	public static final String RESIZE = "resize";
	public static final String RENDER = "render";
	public static final String ADDED = "added";
	public static final String CHANGE = "change";

	
	protected String myType;
	/**
	 * EventDispatcher overwrites this with itself on each dispatch.
	 */
	protected Object myTarget;
	protected Bundle myExtras;
	
	
	public Event(String type) {
		super();
		
		myType = type;
	}

	public String getType() {
		return myType;
	}

	public void setTarget(Object target) {
		myTarget = target;
	}

	public Object getTarget() {
		return myTarget;
	}

	
	public Bundle getExtras() {
		return myExtras;
	}

	public void setExtras(Bundle extras) {
		myExtras = extras;
	}


}
