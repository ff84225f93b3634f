/*
 * Color keyframes over sun elevation, read by SkyModel.getSunColor through the shared instance.
 * The eight keys run from -12 to 25 degrees, and the last three share one color, so the output is
 * constant from 5 to 25.
 */
package yo.lib.stage.sky.model;

import rs.lib.InterpolatorPoint;
import rs.lib.color.ColorInterpolator;

public class SunColorInterpolator extends ColorInterpolator {
	
	public static SunColorInterpolator instance = new SunColorInterpolator();

	public SunColorInterpolator() {
		super(createInput());
	}

	private static InterpolatorPoint[] createInput() {
		InterpolatorPoint[] out = {
			new InterpolatorPoint(-12, 0xed7524),
			new InterpolatorPoint(-2, 0xe77a33),
			new InterpolatorPoint(-1, 0xffffcc),
			new InterpolatorPoint(2.5f, 0xfff39a),
			new InterpolatorPoint(4, 0xfff7b8),
			new InterpolatorPoint(5, 0xffffff),
			new InterpolatorPoint(12, 0xffffff),
			new InterpolatorPoint(25, 0xffffff),
		};
		return out;
	}
}
