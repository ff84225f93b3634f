/*
 * Interpolates between keyframes as Interpolator does but always returns a Float, blending each
 * pair linearly even when both values are Integers, so the result is never rounded.
 */
package rs.lib;

/**
 * An Interpolator of float values.
 */
public class FloatInterpolator extends Interpolator<Float> {
	public FloatInterpolator(InterpolatorPoint[] points) {
		super(points);
	}

	@Override
	public Float get(float x) {
		return ((Number) getValue(x)).floatValue();
	}

	@Override
	protected Object doInterpolate(float ratio, Object value0, Object value1) {
		float a = ((Number) value0).floatValue();
		float b = ((Number) value1).floatValue();
		return a + (b - a) * ratio;
	}
}
