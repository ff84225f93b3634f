// Stand-in for the skeletal animation runtime (DragonBones), written for this app: animation events.
package dragonBones.events;

import rs.lib.event.Event;

/**
 * Sent by an armature when an animation ends ("complete") or starts its next loop
 * ("loopComplete").
 */
public class AnimationEvent extends Event {
	public static final String COMPLETE = "complete";
	public static final String LOOP_COMPLETE = "loopComplete";

	private final String animationName;

	public AnimationEvent(String type, String animationName) {
		super(type);
		this.animationName = animationName;
	}

	public String getAnimationName() {
		return animationName;
	}
}
