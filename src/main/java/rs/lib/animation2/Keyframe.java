package rs.lib.animation2;

import android.view.animation.Interpolator;

/**
 * A value at a point in an animation's time, from 0 to 1. Subclasses store longs typed as int,
 * floats, or objects.
 */
public abstract class Keyframe implements Cloneable {

    /**
     * The time, as a fraction of the overall animation duration, at which the value is valid.
     */
    float fraction;

    /**
     * The type of the value in this Keyframe, set at construction time.
     */
    Class valueType;

    /**
     * The optional time interpolator for the interval preceding this keyframe. A null interpolator
     * (the default) results in linear interpolation over the interval.
     */
    private Interpolator interpolator = null;

    /**
     * Flag to indicate whether this keyframe has a valid value.
     */
    boolean hasValue = false;

    /**
     * Constructs a keyframe holding a <code>long</code> value at the given time.
     *
     * @param fraction The time, expressed as a value between 0 and 1, representing the fraction
     *                 of time elapsed of the overall animation duration.
     * @param value    The value at this time.
     */
    public static Keyframe ofInt(float fraction, long value) {
        // The long is stored in an IntKeyframe whose valueType is int.class.
        return new IntKeyframe(fraction, value);
    }

    /**
     * Constructs a <code>long</code> keyframe at the given time without a value.
     *
     * @param fraction The time, expressed as a value between 0 and 1, representing the fraction
     *                 of time elapsed of the overall animation duration.
     */
    public static Keyframe ofInt(float fraction) {
        // Without a value, hasValue stays false and the value reads 0 until setValue succeeds.
        return new IntKeyframe(fraction);
    }

    /**
     * Constructs a keyframe holding a <code>float</code> value at the given time.
     *
     * @param fraction The time, expressed as a value between 0 and 1, representing the fraction
     *                 of time elapsed of the overall animation duration.
     * @param value    The value at this time.
     */
    public static Keyframe ofFloat(float fraction, float value) {
        return new FloatKeyframe(fraction, value);
    }

    /**
     * Constructs a <code>float</code> keyframe at the given time without a value.
     *
     * @param fraction The time, expressed as a value between 0 and 1, representing the fraction
     *                 of time elapsed of the overall animation duration.
     */
    public static Keyframe ofFloat(float fraction) {
        // Without a value, hasValue stays false and the value reads 0 until setValue succeeds.
        return new FloatKeyframe(fraction);
    }

    /**
     * Constructs a keyframe holding an object value at the given time.
     *
     * @param fraction The time, expressed as a value between 0 and 1, representing the fraction
     *                 of time elapsed of the overall animation duration.
     * @param value    The value at this time.
     */
    public static Keyframe ofObject(float fraction, Object value) {
        return new ObjectKeyframe(fraction, value);
    }

    /**
     * Constructs an object keyframe at the given time without a value.
     *
     * @param fraction The time, expressed as a value between 0 and 1, representing the fraction
     *                 of time elapsed of the overall animation duration.
     */
    public static Keyframe ofObject(float fraction) {
        // A null value leaves hasValue false and valueType set to Object.class.
        return new ObjectKeyframe(fraction, null);
    }

    /**
     * Indicates whether this keyframe has a valid value.
     *
     * @return boolean Flag indicating whether this keyframe has a valid value.
     */
    public boolean hasValue() {
        return hasValue;
    }

    /**
     * Gets the value for this Keyframe.
     *
     * @return The value for this Keyframe.
     */
    abstract public Object getValue();

    /**
     * Sets the value for this Keyframe.
     *
     * @param value value for this Keyframe.
     */
    abstract public void setValue(Object value);

    /**
     * Gets the time for this keyframe, as a fraction of the overall animation duration.
     *
     * @return The time associated with this keyframe, as a fraction of the overall animation
     *         duration. This should be a value between 0 and 1.
     */
    public float getFraction() {
        return fraction;
    }

    /**
     * Gets the optional interpolator for this Keyframe. A null interpolator implies linear
     * interpolation over this Keyframe interval.
     *
     * @return The optional interpolator for this Keyframe. A null interpolator implies linear
     *         interpolation over this Keyframe interval.
     */
    public Interpolator getInterpolator() {
        return interpolator;
    }

    /**
     * Sets the optional interpolator for this Keyframe. A null interpolator implies linear
     * interpolation over this Keyframe interval.
     *
     * @param interpolator The optional interpolator for this Keyframe. A null interpolator implies
     *                     linear interpolation over this Keyframe interval.
     * @see Interpolator
     */
    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    /**
     * Copies this keyframe together with its interpolator.
     *
     * @return A copy of this object.
     */
    public abstract Keyframe copy();

    @Override
    public Object clone() {
    	// Delegates to copy(), so Object.clone is not used and the interpolator is carried over.
    	return copy();
    }
    /**
     * Keyframe holding any object, where null counts as having no value.
     */
    static class ObjectKeyframe extends Keyframe {
        Object value;

        @Override
        public Keyframe copy() {
        	return copyObjectKeyframe();
        }

        ObjectKeyframe(float fraction, Object value) {
            this.fraction = fraction;
            this.value = value;
            // valueType follows the runtime class of the initial value, and setValue never changes
            // it.
            hasValue = (value != null);
            valueType = hasValue ? value.getClass() : Object.class;
        }

        @Override
        public Object getValue() {
            return value;
        }

        @Override
        public void setValue(Object value) {
            this.value = value;
            // Setting null marks the keyframe as having no value again.
            hasValue = (value != null);
        }

		public ObjectKeyframe copyObjectKeyframe() {
			// The copy refers to the same value object and does not duplicate it.
			ObjectKeyframe kf = new ObjectKeyframe(getFraction(), value);
            kf.setInterpolator(getInterpolator());
            return kf;
		}
    }

    /**
     * Internal subclass used when the keyframe value is of type long.
     */
    static class IntKeyframe extends Keyframe {
        /**
         * The value of the animation at this keyframe's fraction.
         */
        long value;

        IntKeyframe(float fraction, long value) {
            this.fraction = fraction;
            this.value = value;
            hasValue = true;
            valueType = int.class;
        }

        IntKeyframe(float fraction) {
            this.fraction = fraction;
            valueType = int.class;
        }

        public long getLongValue() {
            return value;
        }

        @Override
        public Object getValue() {
            // The long is returned boxed as a Long.
            return value;
        }

        @Override
        public void setValue(Object value) {
            // Only a Long is accepted. An Integer, null or any other type is silently ignored, and
            // hasValue is left unchanged.
            if (value != null && value.getClass() == Long.class) {
                this.value = ((Long)value).longValue();
                hasValue = true;
            }
        }

        @Override
        public Keyframe copy() {
        	return copyIntKeyframe();
        }

		public IntKeyframe copyIntKeyframe() {
			// The copy always holds this keyframe's fraction, current value and interpolator.
			IntKeyframe kf = new IntKeyframe(getFraction(), value);
            kf.setInterpolator(getInterpolator());
            return kf;
		}
    }

    /**
     * Internal subclass used when the keyframe value is of type float.
     */
    static class FloatKeyframe extends Keyframe {
        /**
         * The value of the animation at this keyframe's fraction.
         */
        float value;

        FloatKeyframe(float fraction, float value) {
            this.fraction = fraction;
            this.value = value;
            hasValue = true;
            valueType = float.class;
        }

        FloatKeyframe(float fraction) {
            this.fraction = fraction;
            valueType = float.class;
        }

        public float getFloatValue() {
            return value;
        }

        @Override
        public Object getValue() {
            return value;
        }

        @Override
        public void setValue(Object value) {
            // Only a Float is accepted. A Double, null or any other type is silently ignored, and
            // hasValue is left unchanged.
            if (value != null && value.getClass() == Float.class) {
                this.value = ((Float)value).floatValue();
                hasValue = true;
            }
        }

        @Override
        public Keyframe copy() {
        	return copyFloatKeyframe();
        }

		public FloatKeyframe copyFloatKeyframe() {
			// The copy always holds this keyframe's fraction, current value and interpolator.
			FloatKeyframe kf = new FloatKeyframe(getFraction(), value);
            kf.setInterpolator(getInterpolator());
            return kf;
		}
    }
}
