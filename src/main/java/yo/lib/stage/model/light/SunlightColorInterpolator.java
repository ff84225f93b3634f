/*
 * Color stops for sunlight, passed to the ColorInterpolator superclass at construction; the stops
 * at 7 and 25 are both white.
 */
package yo.lib.stage.model.light;

import rs.lib.Log2;
import rs.lib.color.ColorInterpolator;
import rs.lib.InterpolationPoint;

public class SunlightColorInterpolator extends ColorInterpolator {
	/**
	 * Public and not final; MoonLightInterpolator also starts its stops from this value.
	 */
	public static int NIGHT_LIGHT_COLOR = 0x152337;
	public SunlightColorInterpolator()
	{
		super(createInput());
	}


	private static InterpolationPoint[]createInput()
	{
		// The flag is read at construction. The new palette differs only in the stops at -12 and
		// 0: they use 0x3c5f7d, the same color as the stop at 1, instead of NIGHT_LIGHT_COLOR, so
		// the whole range up to 1 has one color.
		if (Log2.useNewPalette)
		{
			return new InterpolationPoint[]{
				new InterpolationPoint(-12, Integer.valueOf(0x3c5f7d)),
				new InterpolationPoint(0, Integer.valueOf(0x3c5f7d)),
				new InterpolationPoint(1, Integer.valueOf(0x3c5f7d)),
				new InterpolationPoint(2, Integer.valueOf(0xac7b57)),
				new InterpolationPoint(4, Integer.valueOf(0xfad9d9)),
				new InterpolationPoint(7, Integer.valueOf(0xffffff)),
				new InterpolationPoint(25, Integer.valueOf(0xffffff))
			};
		}
		return new InterpolationPoint[]{
			new InterpolationPoint(-12, Integer.valueOf(NIGHT_LIGHT_COLOR)),
			new InterpolationPoint(0, Integer.valueOf(NIGHT_LIGHT_COLOR)),
			new InterpolationPoint(1, Integer.valueOf(0x3c5f7d)),
			new InterpolationPoint(2, Integer.valueOf(0xac7b57)),
			new InterpolationPoint(4, Integer.valueOf(0xfad9d9)),
			new InterpolationPoint(7, Integer.valueOf(0xffffff)),
			new InterpolationPoint(25, Integer.valueOf(0xffffff))
		};
	}
}
