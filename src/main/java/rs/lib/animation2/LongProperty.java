package rs.lib.animation2;

/**
 * A variant of {@link Property} for values of type <code>long</code>.
 *
 * @param <T> The class on which the Property is declared.
  */
public abstract class LongProperty<T> extends Property<T, Long> {

    /**
     * Sets a <code>long</code> value on the given object.
     */
    public abstract void setValue(T object, long value);
}
