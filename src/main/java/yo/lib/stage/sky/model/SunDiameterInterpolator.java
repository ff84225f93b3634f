/*
 * Diameter keyframes over sun elevation, read by SkyModel.getSunDiameter: 70 at -12, 60 at 4 and
 * 22 at 9, so the size drops sharply between 4 and 9.
 */
package yo.lib.stage.sky.model;

import rs.lib.FloatInterpolator;
import rs.lib.InterpolatorPoint;

public class SunDiameterInterpolator extends FloatInterpolator {

	public static SunDiameterInterpolator instance = new SunDiameterInterpolator();
	public SunDiameterInterpolator() {
		super(createInput());
	}

	private static InterpolatorPoint[] createInput() {
		InterpolatorPoint[] out = {
			new InterpolatorPoint(-12, 70f),
			new InterpolatorPoint(4, 60f),
			new InterpolatorPoint(9, 22f),

		};
		return out;
	}

}
