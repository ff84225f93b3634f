/*
 * Float keyframes with a shared instance: 0 at input -2, 0.8 held from 1 to 4.5, then 1 at 8.
 */
package yo.lib.stage.sky.model;

import rs.lib.FloatInterpolator;
import rs.lib.InterpolatorPoint;

public class SunCrownAlphaInterpolator extends FloatInterpolator {
	public static SunCrownAlphaInterpolator instance = new SunCrownAlphaInterpolator();

	public SunCrownAlphaInterpolator() {
		super(createInput());
	}

	private static InterpolatorPoint[] createInput() {
		InterpolatorPoint[] out = {
			new InterpolatorPoint(-2, 0f),
			new InterpolatorPoint(1, .8f),
			new InterpolatorPoint(4.5f, .8f),
			new InterpolatorPoint(8, 1f),
		};
		return out;
	}

}
