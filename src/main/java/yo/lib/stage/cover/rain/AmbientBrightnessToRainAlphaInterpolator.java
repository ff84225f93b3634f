/*
 * Shared mapping from ambient brightness to rain opacity, rising through four points from 0.3 at
 * brightness 0 to 1 at brightness 1; RainBox uses the static instance.
 */
package yo.lib.stage.cover.rain;

import rs.lib.InterpolationPoint;
import rs.lib.Interpolator;

public class AmbientBrightnessToRainAlphaInterpolator extends Interpolator {
	
	public AmbientBrightnessToRainAlphaInterpolator() {
		super(new InterpolationPoint[] {
			new InterpolationPoint(0, 0.3f),
			new InterpolationPoint(0.4f, 0.75f),
			new InterpolationPoint(0.6f, 0.9f),
			new InterpolationPoint(1f, 1f)
		});
	}
	
	public static AmbientBrightnessToRainAlphaInterpolator instance = new AmbientBrightnessToRainAlphaInterpolator();
}
