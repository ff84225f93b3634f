/*
 * Static angle helpers: degree and radian conversion, the fractional part of a number, and a test
 * for azimuths under 180 degrees.
 */
package rs.lib.riseset;

public class Angles {
	
	public static boolean isMorning(HorizontalCoord hc) {
		return hc.azimuth < 180;
	}

    public static double toRadians(double degree) {
        return Math.PI * degree / 180;
    }
    
    public static double toDegrees(double radians) {
        return 180 * radians / Math.PI;
    }

    public static double fractionPart(double a) {
        // The int cast truncates toward zero, so -1.25 gives -0.25, not 0.75.
        return a - (int) a;
    }
}
