/*
 * Color stops for moonlight, starting from the sunlight interpolator's night color;
 * NIGHT_LIGHT_COLOR is read each time an instance is constructed.
 */
package yo.lib.stage.model.light;

import rs.lib.color.ColorInterpolator;
import rs.lib.InterpolationPoint;

public class MoonLightInterpolator extends ColorInterpolator {
	public MoonLightInterpolator()
	{
		super(createInput());
	}

	private static InterpolationPoint[] createInput()
	{
		return new InterpolationPoint[] {
			new InterpolationPoint(0, SunlightColorInterpolator.NIGHT_LIGHT_COLOR),
			new InterpolationPoint(20, 0x264167)
		};
	}
}
