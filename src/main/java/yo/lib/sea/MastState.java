package yo.lib.sea;

import rs.lib.render.DisplayObject;

/**
 * Sway state of one mast in MastsPart: its display object, rest y, phase, phase speed and
 * amplitude in degrees.
 */
public class MastState {
	public final DisplayObject dob;
	public float baseY;
	public float phase;
	public float speed;
	public float amplitude;

	public MastState(DisplayObject dob) {
		this.dob = dob;
	}
}
