/*
 * Float keyframes with a shared instance: 0 from input 0 to 1, rising to 0.8 at 2 and reaching 1
 * at 25.
 */
package yo.lib.stage.sky.model;

import rs.lib.FloatInterpolator;
import rs.lib.InterpolatorPoint;

public class SunGlowAlphaInterpolator extends FloatInterpolator {
	public static SunGlowAlphaInterpolator instance = new SunGlowAlphaInterpolator();

	public SunGlowAlphaInterpolator() {
		super(createInput());
	}

	private static InterpolatorPoint[] createInput() {
		InterpolatorPoint[] out = {
			new InterpolatorPoint(0, 0f),
			new InterpolatorPoint(1, 0f),
			new InterpolatorPoint(2, .8f),
			new InterpolatorPoint(25, 1f),
		};
		return out;
	}
	
}
