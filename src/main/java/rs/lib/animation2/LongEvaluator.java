package rs.lib.animation2;

public class LongEvaluator implements Evaluator<Long> {

	/**
	 * This function returns the result of linearly interpolating the start and
	 * end values, with <code>fraction</code> representing the proportion
	 * between the start and end values. The calculation is a simple parametric
	 * calculation: <code>result = x0 + t * (x1 - x0)</code>, where
	 * <code>x0</code> is <code>startValue</code>, <code>x1</code> is
	 * <code>endValue</code>, and <code>t</code> is <code>fraction</code>.
	 * 
	 * @param fraction
	 *            The fraction from the starting to the ending values
	 * @param startValue
	 *            The start value.
	 * @param endValue
	 *            The end value.
	 * @return A linear interpolation between the start and end values, given
	 *         the <code>fraction</code> parameter.
	 */
	@Override
	public Long evaluate(float fraction, Long startValue, Long endValue) {
		long startLong = (long) startValue;
		// The sum is computed in float, so values above about sixteen million lose precision. The
		// cast truncates, so 0.5 from 0 to 3 gives 1.
		return (long) (startLong + fraction * ((long) endValue - startLong));
	}
}
