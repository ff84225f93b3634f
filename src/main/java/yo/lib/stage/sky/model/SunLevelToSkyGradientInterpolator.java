/*
 * Keyframe table of sky gradients by sun elevation, from which GradientPointsInterpolator derives
 * the gradient for the elevation that SkyModel.getGradient passes. Each key is a list of
 * ColorPoints whose ratios run from 0, the top of the sky in getSkyColorForY, to 255, the bottom.
 * The keys sit at -15, -8, -6, -1, 3, 6 and 25 degrees. getXVector and getYVector expose the same
 * keys as parallel lists for SunLevelToAirColorInterpolator.
 */
package yo.lib.stage.sky.model;

import java.util.ArrayList;

import rs.lib.InterpolatorPoint;
import rs.lib.gradient.ColorPoint;
import rs.lib.gradient.GradientPointsInterpolator;

public final class SunLevelToSkyGradientInterpolator extends GradientPointsInterpolator {
	 
	public SunLevelToSkyGradientInterpolator() {
		 super(createInput());
	}
	
	private static InterpolatorPoint[] createInput() {
		
		ArrayList<InterpolatorPoint> ll = new ArrayList<InterpolatorPoint>();
		
		ArrayList<ColorPoint> gp1 = null;
		
		ArrayList<ColorPoint> gp2 = null;

		gp1 = new ArrayList<ColorPoint>();
		// Every key here starts at ratio 0 and ends at 255, and the number of points per key
		// varies from two to four.
		gp1.add(new ColorPoint((10 << 8) + 25 /*0x0A19*/, 0));
		gp1.add(new ColorPoint((25 << 8) + 100 /*0x1964*/, 255));
		gp1.add(new ColorPoint((25 << 8) + 100 /*0x1964*/, 255));
		// -12 + -3 gives -15, the lowest key; the next three keys are also written as a base plus
		// -3.
		ll.add(new InterpolatorPoint(-12 + -3, gp1));

		gp2 = new ArrayList<ColorPoint>();
		gp2.add(new ColorPoint((10 << 8) + 25 /*0x0A19*/, 0));
		gp2.add(new ColorPoint((25 << 8) + 95 /*0x195F*/, 125));
		gp2.add(new ColorPoint((75 << 8) + 125 /*0x4B7D*/, 255));
		gp2.add(new ColorPoint((75 << 8) + 125 /*0x4B7D*/, 255));
		ll.add(new InterpolatorPoint(-5 + -3, gp2));

		gp2 = new ArrayList<ColorPoint>();
		gp2.add(new ColorPoint((5 << 16) + (20 << 8) + 35 /*0x051423*/, 0));
		gp2.add(new ColorPoint((10 << 16) + (35 << 8) + 65 /*0x0A2341*/, 84));
		gp2.add(new ColorPoint((25 << 16) + (40 << 8) + 94 /*0x19285E*/, 168));
		gp2.add(new ColorPoint((155 << 16) + (55 << 8) + 55 /*0x9B3737*/, 255));
		ll.add(new InterpolatorPoint(-3 + -3, gp2));
		
		gp2 = new ArrayList<ColorPoint>();
		gp2.add(new ColorPoint((1 << 16) + (55 << 8) + 100 /*0x013764*/, 0));
		gp2.add(new ColorPoint((32 << 16) + (70 << 8) + 100 /*0x204664*/, 96));
		gp2.add(new ColorPoint((32 << 16) + (70 << 8) + 100 /*0x204664*/, 96));
		gp2.add(new ColorPoint((249 << 16) + (130 << 8) + 95 /*0xF9825F*/, 255));
		ll.add(new InterpolatorPoint(2 + -3, gp2));
		
		gp2 = new ArrayList<ColorPoint>();
		gp2.add(new ColorPoint((72 << 16) + (110 << 8) + 149 /*0x486E95*/, 0));
		gp2.add(new ColorPoint((245 << 16) + (147 << 8) + 99 /*0xF59363*/, 255));
		gp2.add(new ColorPoint((245 << 16) + (147 << 8) + 99 /*0xF59363*/, 255));
		// From this key on, the elevations are written without the -3 offset.
		ll.add(new InterpolatorPoint(3, gp2));
		
		gp2 = new ArrayList<ColorPoint>();
		gp2.add(new ColorPoint((5 << 16) + (90 << 8) + 180 /*0x055AB4*/, 0));
		gp2.add(new ColorPoint((135 << 16) + (195 << 8) + 195 /*0x87C3C3*/, 255));
		ll.add(new InterpolatorPoint(6, gp2));

		gp2 = new ArrayList<ColorPoint>();
		gp2.add(new ColorPoint((6 << 16) + (105 << 8) + 203 /*0x0669CB*/, 0));
		gp2.add(new ColorPoint((144 << 16) + (216 << 8) + 255 /*0x90D8FF*/, 255));
		ll.add(new InterpolatorPoint(25, gp2));


		// toArray keeps insertion order, so the keys stay in the ascending order in which they
		// were added.
		InterpolatorPoint[] data = new InterpolatorPoint[ll.size()];
		return ll.toArray(data);

	}

	/**
	 * Keyframe elevations, in the table's order.
	 */
	public ArrayList<Float> getXVector() {
		// myPoints comes from the superclass and holds the array that createInput returned.
		ArrayList<Float> out = new ArrayList<Float>(myPoints.length);
		for (InterpolatorPoint p : myPoints) out.add(p.x);
		return out;
	}

	/**
	 * Keyframe gradients (each an ArrayList of ColorPoint), in the table's order.
	 */
	public ArrayList<Object> getYVector() {
		// Indexes match getXVector; SunLevelToAirColorInterpolator pairs the two lists by index
		// and casts each value to ArrayList<ColorPoint>.
		ArrayList<Object> out = new ArrayList<Object>(myPoints.length);
		for (InterpolatorPoint p : myPoints) out.add(p.value);
		return out;
	}

	
}
