package rs.lib;

/**
 * A Range of float values, from start to end.
 */
public class FloatRange extends Range {
	public FloatRange(float start, float end) {
		super(start, end);
	}

	/**
	 * Returns getRandom() as a float.
	 */
	public float randomValue() {
		return getRandom();
	}
}
