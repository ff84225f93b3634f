/*
 * Float keyframes with a shared instance: 0.37 at input 0, rising to 0.5 at 8 and staying at 0.5
 * through 25.
 */
package yo.lib.stage.sky.model;

import rs.lib.FloatInterpolator;
import rs.lib.InterpolatorPoint;

public class SunGlowScaleInterpolator extends FloatInterpolator {
	public static SunGlowScaleInterpolator instance = new SunGlowScaleInterpolator();

	public SunGlowScaleInterpolator() {
		super(createInput());
	}

	private static InterpolatorPoint[] createInput() {
		InterpolatorPoint[] out = {
			new InterpolatorPoint(0, .37f),
			new InterpolatorPoint(8, .5f),
			new InterpolatorPoint(25, .5f),
		};
		return out;
	}

}
