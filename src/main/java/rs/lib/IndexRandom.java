package rs.lib;

/**
 * A ShuffleBag of indices: next() draws an index below size.
 */
public class IndexRandom extends ShuffleBag {
	public IndexRandom(int size, int limit) {
		super(size, limit);
	}

	public IndexRandom(int size, int limit, int cooldown, float seed) {
		super(size, limit, cooldown, seed);
	}
}
