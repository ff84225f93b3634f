/*
 * Maps an input to a diameter that falls from 50 at -12 to 40 at 4 and 30 at 9, with one shared
 * static instance.
 */
package yo.lib.stage.sky.model;

import rs.lib.Interpolator;
import rs.lib.InterpolationPoint;

public class MoonDiameterInterpolator extends Interpolator {

	public MoonDiameterInterpolator() {
		super(createInput());
	}
	private static InterpolationPoint[] createInput() {
		InterpolationPoint[] a = {
			new InterpolationPoint(-12f, 50f),
			new InterpolationPoint(4f, 40f),
			new InterpolationPoint(9f, 30f)
		};
		
		return a;
	}
	
	public static MoonDiameterInterpolator instance = new MoonDiameterInterpolator();
}
