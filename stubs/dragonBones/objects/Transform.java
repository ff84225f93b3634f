// Stand-in for the skeletal animation runtime (DragonBones), written for this app: a bone pose.
package dragonBones.objects;

/**
 * A 2D pose: position, rotation in radians and scale.
 */
public class Transform {
	public float x;
	public float y;
	public float rotation;
	public float scaleX = 1;
	public float scaleY = 1;

	public void copyFrom(Transform t) {
		x = t.x;
		y = t.y;
		rotation = t.rotation;
		scaleX = t.scaleX;
		scaleY = t.scaleY;
	}
}
