package rs.lib.util;

/**
 * Object helpers; equal is CoreUtil.equalsNullSafe.
 */
public class ObjectUtil {
	public static boolean equal(Object first, Object second) {
		// ObjectUtil.equal and Util.equal both reach this one comparison.
		return CoreUtil.equalsNullSafe(first, second);
	}
}
