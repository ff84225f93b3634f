/*
 * Color keyframes from -12 to 5 with a shared instance; the top key reuses
 * SkyModel.TOP_OVERCAST_COLOR, so the upper end matches the top color of the overcast gradient.
 */
package yo.lib.stage.sky.model;

import rs.lib.InterpolatorPoint;
import rs.lib.color.ColorInterpolator;

public class SunLevelToMistColor extends ColorInterpolator {
	public static SunLevelToMistColor instance = new SunLevelToMistColor();

	public SunLevelToMistColor() {
		super(createInput());
	}

	private static InterpolatorPoint[] createInput() {
		InterpolatorPoint[] out = {
			new InterpolatorPoint(-12, 0x202020),
			new InterpolatorPoint(-5, 0x404040),
			new InterpolatorPoint(0, 0x808080),
			new InterpolatorPoint(5, SkyModel.TOP_OVERCAST_COLOR),
		};
		return out;
	}
}
