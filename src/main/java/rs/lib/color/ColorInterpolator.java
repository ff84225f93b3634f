/*
 * Interpolates packed RGB colors between stops: each adjacent pair of Integer values is unboxed
 * and mixed by the ratio through ColorUtil.blend.
 */
package rs.lib.color;

import rs.lib.Interpolator;
import rs.lib.InterpolatorPoint;

public class ColorInterpolator extends Interpolator<Integer> {
	public ColorInterpolator(InterpolatorPoint[] stops) {
		super(stops);
	}
	
	@Override
	protected Object doInterpolate(float ratio, Object value0, Object value1) {
		int c0 = ((Integer)value0).intValue();
		int c1 = ((Integer)value1).intValue();
		int c = ColorUtil.blend(c0, c1, ratio);
		return c;
	}
}
