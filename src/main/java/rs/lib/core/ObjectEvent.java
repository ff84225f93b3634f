package rs.lib.core;

import rs.lib.event.Event;

/**
 * An event about an object, which it carries as target.
 */
public class ObjectEvent extends Event {
	public Object target;

	/**
	 * The object is kept both in this field and through setTarget, so the two agree from the
	 * start.
	 */
	public ObjectEvent(String type, Object target) {
		super(type);
		this.target = target;
		setTarget(target);
	}
}
