package rs.lib.script;

import rs.lib.core.ObjectEvent;

/**
 * An event about the object that raised it, such as a creature that exits.
 */
public class TargetEvent extends ObjectEvent {
	public TargetEvent(String type, Object target) {
		super(type, target);
	}
}
