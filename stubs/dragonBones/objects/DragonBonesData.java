// Stand-in for the skeletal animation runtime (DragonBones), written for this app: parsed skeleton data.
package dragonBones.objects;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The armatures of one skeleton file. scale multiplies every position in it.
 */
public class DragonBonesData {
	public float scale = 1;
	public int frameRate = 24;
	public final ArrayList<ArmatureData> armatures = new ArrayList<ArmatureData>();

	public ArmatureData getArmatureData(String name) {
		for (ArmatureData a : armatures) {
			if (a.name.equals(name)) return a;
		}
		return null;
	}

	public void dispose() {
		armatures.clear();
	}

	public static class ArmatureData {
		public String name;
		/** Parents come before their children; this is also the drawing order. */
		public final ArrayList<BoneData> bones = new ArrayList<BoneData>();
		public final HashMap<String, AnimationData> animations = new HashMap<String, AnimationData>();
	}

	public static class BoneData {
		public String name;
		public String parent;
		/** Sprite tree symbol the bone shows, or null. */
		public String display;
		public final Transform origin = new Transform();
	}

	public static class AnimationData {
		public String name;
		/** Length in frames. */
		public int duration;
		/** 0 loops for ever. */
		public int playTimes;
		/** Keyframes by bone name, in frame order. */
		public final HashMap<String, ArrayList<FrameData>> timelines = new HashMap<String, ArrayList<FrameData>>();
	}

	/**
	 * A keyframe: the offset from the rest pose that the bone has at the given frame.
	 */
	public static class FrameData extends Transform {
		public int position;
	}
}
