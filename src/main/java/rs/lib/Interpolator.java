package rs.lib;

/**
 * Piecewise interpolation between keyframes sorted by ascending x. Outside the keyframes the first or the last value
 * stands. Numbers are interpolated linearly: when every keyframe holds an Integer the results are rounded Integers,
 * otherwise they are Floats. Subclasses blend other values in doInterpolate.
 */
public class Interpolator<T> {
	protected InterpolatorPoint[] myPoints;

	/**
	 * The array is kept, not copied, and must hold at least one point sorted by ascending x. The
	 * loop below rewrites values in these very points.
	 */
	public Interpolator(InterpolatorPoint[] points) {
		myPoints = points;
		boolean hasFloat = false;
		for (InterpolatorPoint p : points) {
			if (p.value instanceof Float || p.value instanceof Double) hasFloat = true;
		}
		// As soon as one keyframe holds a Float or a Double, every Number becomes a Float. Mixed 0
		// and 1.5f then blend as floats instead of taking the rounding Integer path.
		if (hasFloat) {
			for (InterpolatorPoint p : points) {
				if (p.value instanceof Number) p.value = ((Number) p.value).floatValue();
			}
		}
	}

	@SuppressWarnings("unchecked")
	public T get(float x) {
		return (T) getValue(x);
	}

	protected final Object getValue(float x) {
		InterpolatorPoint[] points = myPoints;
		int n = points.length;
		// An empty array throws ArrayIndexOutOfBoundsException here.
		if (x <= points[0].x) return points[0].value;
		if (x >= points[n - 1].x) return points[n - 1].value;
		for (int i = 1; i < n; i++) {
			InterpolatorPoint p1 = points[i];
			if (x == p1.x) return p1.value;
			if (x < p1.x) {
				InterpolatorPoint p0 = points[i - 1];
				// x = 5 between keyframes at 0 and 10 gives ratio 0.5.
				float ratio = (x - p0.x) / (p1.x - p0.x);
				return doInterpolate(ratio, p0.value, p1.value);
			}
		}
		return points[n - 1].value;
	}

	protected Object doInterpolate(float ratio, Object value0, Object value1) {
		if (value0 instanceof Integer && value1 instanceof Integer) {
			int a = (Integer) value0;
			int b = (Integer) value1;
			// Math.round rounds half up, so 0 and 1 at ratio 0.5 give 1.
			return Math.round(a + (b - a) * ratio);
		}
		float a = ((Number) value0).floatValue();
		float b = ((Number) value1).floatValue();
		return a + (b - a) * ratio;
	}
}
