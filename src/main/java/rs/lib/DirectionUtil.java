package rs.lib;

/**
 * The direction helpers of DirectionUtils under the names that the scene code calls.
 */
public class DirectionUtil extends DirectionUtils {
	/**
	 * getSign and getDirectionSign make the same call, and so do opposite and reverseDirection.
	 */
	public static int getSign(int direction) {
		return directionSign(direction);
	}

	public static int getDirectionSign(int direction) {
		return directionSign(direction);
	}

	public static int opposite(int direction) {
		return pairDirection(direction);
	}

	public static int reverseDirection(int direction) {
		return pairDirection(direction);
	}
}
