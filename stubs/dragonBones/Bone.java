// Stand-in for the skeletal animation runtime (DragonBones), written for this app: one bone of an armature.
package dragonBones;

import rs.lib.render.DisplayObjectContainer;

import dragonBones.objects.Transform;

/**
 * A bone: its rest pose (origin) relative to its parent, the offset the animation gives it, and
 * the display that follows the resulting world pose.
 */
public class Bone {
	public String name;
	public Bone parent;

	private final Transform origin = new Transform();
	private final Transform tween = new Transform();
	private final DisplayObjectContainer display;
	/** Pose in armature space: a, b, c, d, e, f with x' = a*x + b*y + c, y' = d*x + e*y + f. */
	final float[] global = new float[6];

	public Bone(String name, DisplayObjectContainer display) {
		this.name = name;
		this.display = display;
		display.name = name;
	}

	public Transform getOrigin() {
		return origin;
	}

	public DisplayObjectContainer getDisplay() {
		return display;
	}

	public void setVisible(boolean value) {
		display.setVisible(value);
	}

	public boolean isVisible() {
		return display.isVisible();
	}

	public void setTween(float x, float y, float rotation, float scaleX, float scaleY) {
		tween.x = x;
		tween.y = y;
		tween.rotation = rotation;
		tween.scaleX = scaleX;
		tween.scaleY = scaleY;
	}

	/**
	 * Combines the parent's world pose with the rest pose plus the animation offset, and hands it
	 * to the display.
	 */
	void update() {
		float r = origin.rotation + tween.rotation;
		float sx = origin.scaleX * tween.scaleX;
		float sy = origin.scaleY * tween.scaleY;
		float cos = (float) Math.cos(r);
		float sin = (float) Math.sin(r);
		float a = cos * sx, b = -sin * sy, c = origin.x + tween.x;
		float d = sin * sx, e = cos * sy, f = origin.y + tween.y;
		if (parent == null) {
			global[0] = a; global[1] = b; global[2] = c;
			global[3] = d; global[4] = e; global[5] = f;
		} else {
			float[] p = parent.global;
			global[0] = p[0] * a + p[1] * d;
			global[1] = p[0] * b + p[1] * e;
			global[2] = p[0] * c + p[1] * f + p[2];
			global[3] = p[3] * a + p[4] * d;
			global[4] = p[3] * b + p[4] * e;
			global[5] = p[3] * c + p[4] * f + p[5];
		}
		float[] m = display.getCustomTransform();
		if (m == null) m = new float[6];
		System.arraycopy(global, 0, m, 0, 6);
		display.setCustomTransform(m);
	}
}
