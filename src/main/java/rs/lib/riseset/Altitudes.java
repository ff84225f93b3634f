/*
 * Keeps a table of event altitudes, stored as sines, that RiseSetCalculator subtracts from the
 * sine of a body's altitude to find where it crosses that height. getAltitude builds the table
 * through init and then looks the type up; init turns each angle from degrees to radians with
 * Radians.toRadians and stores its sine.
 */
package rs.lib.riseset;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

//    stores the sine of the altitude for each event type
public class Altitudes {
    public static String SUN_RISE_SET = "sunRiseSet";
    public static String HUMAN_DARK = "humanDark";
    public static String MOON_RISE_SET = "moonRiseSet";
    public static String CIVILIAN_TWILIGHT = "civilianTwilight";
    public static String NAUTICAL_TWILIGHT = "nauticalTwilight";
    public static String ASTRONOMICAL_TWILIGHT = "astronomicalTwilight";
	private static Map<String, Double> ALTITUDES = new HashMap<>();
	private static boolean initialized = false;


	private static void init()
	{
		Map<String, Double> degrees = new HashMap<>();
		degrees.put("sunRiseSet", -0.8333333333333334);
		degrees.put("moonRiseSet", 0.13333333333333333);
		degrees.put("civilianTwilight", -6.0);
		degrees.put("nauticalTwilight", -12.0);
		degrees.put("humanDark", 2.0);
		degrees.put("astronomicalTwilight", -18.0);


		Set<String> keys = degrees.keySet();
		for (String key : keys) {
			// Example: civilianTwilight at -6 degrees is -0.10472 radians, stored as about
			// -0.1045.
			ALTITUDES.put(key, Math.sin(Radians.toRadians(degrees.get(key))));
		}
	}
	public static double getAltitude(String type)
	{
		if(!initialized) init();

		// A type with no entry yields null, and unboxing that null to double throws
		// NullPointerException.
		return ALTITUDES.get(type);
	}
}
