/*
 * Float stops for overcast sheet brightness, passed to the superclass at construction: the values
 * rise from 0.2 at -5 to 1 at 10, holding 0.7 between 2 and 5.
 */
package yo.lib.stage.model.light;

import rs.lib.FloatInterpolator;
import rs.lib.InterpolationPoint;

public class OvercastSheetBrightnessInterpolator extends FloatInterpolator {
	public OvercastSheetBrightnessInterpolator()
	{
		super(createInput());
	}


	private static InterpolationPoint[]createInput()
	{
		return new InterpolationPoint[]{
			new InterpolationPoint(-5, 0.2f),
			new InterpolationPoint(-3, 0.25f),
			new InterpolationPoint(-0.25f, 0.3f),
			new InterpolationPoint(1, 0.5f),
			new InterpolationPoint(2, 0.7f),
			new InterpolationPoint(5, 0.7f),
			new InterpolationPoint(10, 1f),
		};
	}
}
