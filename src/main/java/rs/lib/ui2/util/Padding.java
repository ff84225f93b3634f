/*
 * Four public insets start at zero; setPadding writes one value to every side.
 */
package rs.lib.ui2.util;

/**
 * Padding on four sides.
 */
public class Padding {
	public float left;
	public float top;
	public float right;
	public float bottom;

	public void setPadding(float value) {
		left = value;
		top = value;
		right = value;
		bottom = value;
	}
}
