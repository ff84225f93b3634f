package rs.lib.display;

import rs.lib.render.IntRect;

/**
 * The float rectangle under the name that part of the code uses; all its members stand in IntRect.
 */
public class Rectangle extends IntRect {

	/**
	 * All four values go straight to IntRect.
	 */
	public Rectangle(float x, float y, float width, float height) {
		super(x, y, width, height);
	}
}
