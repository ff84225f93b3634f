package rs.lib;

/**
 * The device profile of Constants2, with the layout switches of the forecast panel.
 */
public class Constants extends Constants2 {
	/**
	 * Both switches start false, and Constants2.initialize() never sets them.
	 */
	public static boolean useMediumFont = false;
	public static boolean hasPivotOffset = false;
}
