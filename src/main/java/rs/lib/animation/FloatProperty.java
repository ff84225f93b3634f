/*
 * Animates one float property of a target by reflection: the constructor takes the getter's
 * current value as the start, the end defaults to 1, and apply writes a blend of the two through
 * the setter. Reflection failures are logged, not rethrown.
 */
package rs.lib.animation;

import java.lang.reflect.InvocationTargetException;

import rs.lib.Log2;

public class FloatProperty extends PropertyAccessor {
	private float start = 0, end = 1;

	public FloatProperty(Object o, String propertyName) {
		super(o, propertyName, Float.class);

		try {
			setStart((Float) getter.invoke(target));
		} catch (IllegalAccessException e) {
			Log2.logException(e);
		} catch (InvocationTargetException e) {
			Log2.logException(e);
		}
	}

	@Override
	protected void apply(float fraction) {

		// A linear blend: for example, start 10, end 30 and fraction 0.25 give 15.
		float justValue = start + (end - start) * fraction;

		args[0] = justValue;

		try {
			setter.invoke(target, args);
		} catch (IllegalAccessException e) {
			Log2.logException(e);
		} catch (InvocationTargetException e) {
			Log2.logException(e);
		}

	}

	public void setStart(float start) {
		if (this.start != start)
			this.start = start;
	}

	public void setEnd(float end) {
		if (this.end != end)
			this.end = end;
	}
}
