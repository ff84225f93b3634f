package rs.lib.util;

/**
 * The helpers of CoreUtil under the short name that the options call.
 */
public class Util extends CoreUtil {
	public static boolean equal(Object first, Object second) {
		// Same comparison as ObjectUtil.equal, so both names answer alike.
		return equalsNullSafe(first, second);
	}
}
