/*
 * Color stops for cloud light under a clear sky: each point pairs an input value with a color, and
 * the stops at 8 and 25 are both white, so that range stays white.
 */
package yo.lib.stage.model.light;

import rs.lib.color.ColorInterpolator;
import rs.lib.InterpolationPoint;

public class CloudLightForCleanSkyInterpolator extends ColorInterpolator {
	public CloudLightForCleanSkyInterpolator()
	{
		super(createInput());
	}


	private static InterpolationPoint[]createInput()
	{
		return new InterpolationPoint[]{
			new InterpolationPoint(-10, 0x172e60),
			new InterpolationPoint(5, 0xfad9d9),
			new InterpolationPoint(8, 0xffffff),
			new InterpolationPoint(25, 0xffffff)
		};
	}
}
