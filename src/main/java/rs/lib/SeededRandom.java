package rs.lib;

/**
 * A RandomGenerator started from a seed between 0 and 1, so that it gives the same sequence each time.
 */
public class SeededRandom extends RandomGenerator {
	public SeededRandom(float seed) {
		super(seed);
	}
}
