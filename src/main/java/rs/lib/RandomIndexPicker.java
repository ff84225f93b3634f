package rs.lib;

/**
 * A ShuffleBag of indices: nextIndex() draws an index below size.
 */
public class RandomIndexPicker extends ShuffleBag {
	/**
	 * nextIndex() is the same draw as next().
	 */
	public RandomIndexPicker(int size, int limit, int cooldown) {
		super(size, limit, cooldown);
	}

	public int nextIndex() {
		return next();
	}
}
