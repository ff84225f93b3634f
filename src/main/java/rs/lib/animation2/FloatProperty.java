package rs.lib.animation2;

/**
 * A variant of {@link Property} for values of type <code>float</code>.
 *
 * @param <T> The class on which the Property is declared.
  */
public abstract class FloatProperty<T> extends Property<T, Float> {

    /**
     * Sets a <code>float</code> value on the given object.
     */
    public abstract void setValue(T object, float value);
}
