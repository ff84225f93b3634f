// Stand-in for the skeletal animation runtime (DragonBones), written for this app: an armature instance.
package dragonBones;

import java.util.ArrayList;
import java.util.HashMap;

import dragonBones.animation.Animation;
import dragonBones.objects.DragonBonesData;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.render.DisplayObjectContainer;

/**
 * A skeleton of bones whose displays sit in one container, posed by its animation as time
 * advances. Events "complete" and "loopComplete" go to the listeners of that type.
 */
public class Armature {
	public String name;

	private final DisplayObjectContainer display;
	private final ArrayList<Bone> bones = new ArrayList<Bone>();
	private final Animation animation;
	private final HashMap<String, Signal> listeners = new HashMap<String, Signal>();

	public Armature(DragonBonesData.ArmatureData data, int frameRate, float scale, DisplayObjectContainer display) {
		this.name = data.name;
		this.display = display;
		display.name = data.name;
		this.animation = new Animation(this, data, frameRate, scale);
	}

	void addBone(Bone bone) {
		bones.add(bone);
		display.addChild(bone.getDisplay());
	}

	public ArrayList<Bone> getBones() {
		return bones;
	}

	public Bone findBone(String boneName) {
		for (int i = 0, n = bones.size(); i < n; i++) {
			if (bones.get(i).name.equals(boneName)) return bones.get(i);
		}
		return null;
	}

	public Animation getAnimation() {
		return animation;
	}

	public DisplayObjectContainer getDisplay() {
		return display;
	}

	/**
	 * Moves the animation on by the given seconds and poses the bones.
	 */
	public void advanceTime(float seconds) {
		animation.advanceTime(seconds);
	}

	/**
	 * Recomputes every bone's world pose, parents first.
	 */
	public void updateBones() {
		for (int i = 0, n = bones.size(); i < n; i++) bones.get(i).update();
	}

	public void addEventListener(String type, EventListener listener) {
		Signal s = listeners.get(type);
		if (s == null) {
			s = new Signal();
			listeners.put(type, s);
		}
		s.add(listener);
	}

	public void removeEventListener(String type, EventListener listener) {
		Signal s = listeners.get(type);
		if (s != null) s.remove(listener);
	}

	public void dispatch(Event event) {
		Signal s = listeners.get(event.getType());
		if (s != null) s.dispatch(event);
	}

	public void dispose() {
		animation.stop();
		listeners.clear();
		if (!display.isDisposed()) display.dispose();
	}
}
