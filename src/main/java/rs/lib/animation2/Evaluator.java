package rs.lib.animation2;

/**
 * Computes the value that stands at a fraction between a start and an end value.
 */
public interface Evaluator<T> {
	T evaluate(float fraction, T startValue, T endValue);
}
