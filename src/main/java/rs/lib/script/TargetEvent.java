package rs.lib.script;

import rs.lib.action.Actor;
import rs.lib.action.ActorEvent;

/**
 * An event about the actor that raised it, such as a creature that exits; its listeners read it as
 * the ActorEvent it is.
 */
public class TargetEvent extends ActorEvent {
	public TargetEvent(String type, Object target) {
		// The cast throws ClassCastException when target is not an Actor; null passes through.
		super(type, (Actor) target);
	}
}
