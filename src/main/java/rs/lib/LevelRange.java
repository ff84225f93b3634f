package rs.lib;

/**
 * A span of levels, such as the sky levels of a landscape, from getMin() to getMax().
 */
public interface LevelRange {
	float getMin();

	float getMax();
}
