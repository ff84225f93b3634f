/*
 * Builds a colour interpolator from two colour points at inputs 0 and 7, created once and shared
 * through the static ourInstance.
 */
package yo.lib.stage.sky.model;

import rs.lib.color.ColorInterpolator;
import rs.lib.InterpolationPoint;

public class MoonColorInterpolator extends ColorInterpolator {

	public MoonColorInterpolator() {
		super(createInput());
	}
	private static InterpolationPoint[] createInput() {
		InterpolationPoint[] a = {
			new InterpolationPoint(0, 0xfbe046),
			new InterpolationPoint(7, 0xffffff)
		};
		
		return a;
	}
	
	public static MoonColorInterpolator ourInstance = new MoonColorInterpolator();
}
