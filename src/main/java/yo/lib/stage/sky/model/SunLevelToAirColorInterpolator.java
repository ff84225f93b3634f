/*
 * Reduces the sky gradient table to one color per key. For each elevation in
 * SunLevelToSkyGradientInterpolator it takes that key's last ColorPoint color and uses it as this
 * ColorInterpolator's value at the same elevation.
 */
package yo.lib.stage.sky.model;

import java.util.ArrayList;

import rs.lib.InterpolatorPoint;
import rs.lib.color.ColorInterpolator;
import rs.lib.gradient.ColorPoint;

public class SunLevelToAirColorInterpolator extends ColorInterpolator {
	public SunLevelToAirColorInterpolator() {
		super(createInput());
	}

	private static InterpolatorPoint[] createInput() {
		SunLevelToSkyGradientInterpolator ob = new SunLevelToSkyGradientInterpolator();
		ArrayList<Float> xVector = ob.getXVector();
		ArrayList<Object> yVector = ob.getYVector();
		int n = xVector.size();
		InterpolatorPoint[] out = new InterpolatorPoint[n];
		for (int i = 0; i<n; i++) {
			float x = xVector.get(i);
			@SuppressWarnings("unchecked")
			ArrayList<ColorPoint> cpList = (ArrayList<ColorPoint>)yVector.get(i);
			// In every key of that table, the last point sits at ratio 255, which getSkyColorForY
			// maps to the bottom of the sky.
			int color = cpList.get(cpList.size() - 1).color;
			out[i] = new InterpolatorPoint(x, color);
		}
		return out;
	}

}
