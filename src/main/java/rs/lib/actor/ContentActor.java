package rs.lib.actor;

import rs.lib.action.Actor;
import rs.lib.render.DisplayObject;

/**
 * An Actor that shows one content display object.
 */
public class ContentActor extends Actor {
	public ContentActor(DisplayObject content) {
		super(content);
	}
}
