/*
 * Degree to radian conversion, the same formula as Angles.toRadians; Altitudes uses this one.
 */
package rs.lib.riseset;

public class Radians {
	public static double toRadians(double degrees) {
		return Math.PI * degrees / 180;
	}
}
