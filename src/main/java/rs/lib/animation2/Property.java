package rs.lib.animation2;

/**
 * A named value of objects of the class T, which an animation reads and writes.
 */
public abstract class Property<T, V> {
	private final String name;

	public Property() {
		this(null);
	}

	public Property(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public abstract V get(T object);

	/**
	 * Properties are read-only by default; a writable property overrides set().
	 */
	public void set(T object, V value) {
		throw new UnsupportedOperationException("Property " + name + " is read-only");
	}
}
