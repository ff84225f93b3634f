/*
 * Float keyframe table rising from 0 at input -4 to 1 at -2, the same -2 that
 * SkyModel.isSunVisible uses as its threshold.
 */
package yo.lib.stage.sky.model;

import rs.lib.FloatInterpolator;
import rs.lib.InterpolatorPoint;

public class SunAlphaInterpolator extends FloatInterpolator {

	public SunAlphaInterpolator() {
		super(createInput());
	}

	private static InterpolatorPoint[] createInput() {
		InterpolatorPoint[] out = {
			new InterpolatorPoint(-4, 0),
			new InterpolatorPoint(-2, 1),
		};
		return out;
	}

}
