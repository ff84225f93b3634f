package rs.lib;

/**
 * The log of Log2 with the display scale that the town creatures move by.
 */
public class RsSystem extends Log2 {
	/**
	 * Constants2.initialize() sets this to the screen density; it is 1 before that.
	 */
	public static float displayScale = 1;
}
