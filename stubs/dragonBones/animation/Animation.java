// Stand-in for the skeletal animation runtime (DragonBones), written for this app: plays an armature's animations.
package dragonBones.animation;

import java.util.ArrayList;

import dragonBones.Armature;
import dragonBones.Bone;
import dragonBones.events.AnimationEvent;
import dragonBones.objects.DragonBonesData;

/**
 * Plays one animation of an armature at a time. gotoAndPlay repeats it as its data says (0 for
 * ever); gotoAndStop plays it once and holds the last frame. Bones are posed by linear
 * interpolation between keyframes; moves are multiplied by the skeleton scale.
 */
public class Animation {
	private final Armature armature;
	private final DragonBonesData.ArmatureData data;
	private final int frameRate;
	private final float scale;
	private DragonBonesData.AnimationData current;
	private float time;
	private int loopsLeft;
	private boolean playing;
	private float timeScale = 1;

	public Animation(Armature armature, DragonBonesData.ArmatureData data, int frameRate, float scale) {
		this.armature = armature;
		this.data = data;
		this.frameRate = frameRate;
		this.scale = scale;
	}

	public void gotoAndPlay(String name) {
		start(name, -1);
	}

	/**
	 * DragonBones' gotoAndStop stops at a given time right away; this one plays the animation once
	 * and holds its last frame.
	 */
	public void gotoAndStop(String name) {
		start(name, 1);
	}

	private void start(String name, int playTimes) {
		current = data.animations.get(name);
		if (current == null) {
			// DragonBones warns and returns null for an unknown name; this stub throws.
			throw new IllegalArgumentException("animation not found, name=" + name + ", armature=" + armature.name);
		}
		time = 0;
		loopsLeft = playTimes != -1 ? playTimes : current.playTimes;
		playing = true;
		applyPose();
	}

	public void stop() {
		playing = false;
	}

	public boolean isPlaying() {
		return playing;
	}

	public void setTimeScale(float value) {
		timeScale = value;
	}

	public float getTimeScale() {
		return timeScale;
	}

	public String getCurrentName() {
		return current == null ? null : current.name;
	}

	/**
	 * Current position in frames.
	 */
	public float getFrame() {
		return time * frameRate;
	}

	/**
	 * Moves the playing animation on by the given seconds, times the time scale.
	 */
	public void advanceTime(float seconds) {
		if (!playing || current == null) return;
		time += seconds * timeScale;
		float length = current.duration / (float) frameRate;
		while (length > 0 && time >= length) {
			if (loopsLeft == 1) {
				time = length;
				playing = false;
				applyPose();
				armature.dispatch(new AnimationEvent(AnimationEvent.COMPLETE, current.name));
				return;
			}
			if (loopsLeft > 1) loopsLeft--;
			time -= length;
			armature.dispatch(new AnimationEvent(AnimationEvent.LOOP_COMPLETE, current.name));
		}
		applyPose();
	}

	private void applyPose() {
		float frame = time * frameRate;
		ArrayList<Bone> bones = armature.getBones();
		for (int i = 0, n = bones.size(); i < n; i++) {
			Bone bone = bones.get(i);
			ArrayList<DragonBonesData.FrameData> frames = current.timelines.get(bone.name);
			if (frames == null || frames.isEmpty()) {
				bone.setTween(0, 0, 0, 1, 1);
				continue;
			}
			// the last keyframe at or before the current frame, and the one after it
			int k = 0;
			while (k + 1 < frames.size() && frames.get(k + 1).position <= frame) k++;
			DragonBonesData.FrameData a = frames.get(k);
			DragonBonesData.FrameData b = k + 1 < frames.size() ? frames.get(k + 1) : a;
			float f = b.position > a.position ? Math.min(1, Math.max(0, (frame - a.position) / (b.position - a.position))) : 0;
			bone.setTween((a.x + (b.x - a.x) * f) * scale, (a.y + (b.y - a.y) * f) * scale, a.rotation + (b.rotation - a.rotation) * f,
					a.scaleX + (b.scaleX - a.scaleX) * f, a.scaleY + (b.scaleY - a.scaleY) * f);
		}
		armature.updateBones();
	}
}
