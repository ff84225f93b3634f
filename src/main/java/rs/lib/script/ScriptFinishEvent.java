package rs.lib.script;

import rs.lib.event.Event;

/**
 * Dispatched by a script on its onFinishSignal when it finishes or is cancelled.
 */
public class ScriptFinishEvent extends Event {
	public Script script;

	/**
	 * Takes the script first and the type second, the reverse of ObjectEvent.
	 */
	public ScriptFinishEvent(Script script, String type) {
		super(type);
		this.script = script;
	}
}
