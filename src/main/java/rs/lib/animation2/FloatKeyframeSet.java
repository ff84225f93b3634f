/*
 * Float version of KeyframeSet that returns primitive floats. When no evaluator is set it
 * interpolates linearly; otherwise it boxes the two bounding values and hands them to the
 * evaluator. getValue delegates to getFloatValue, and copy and clone both build a new set from
 * copies of every keyframe.
 */
package rs.lib.animation2;

import android.view.animation.Interpolator;

import java.util.ArrayList;

class FloatKeyframeSet extends KeyframeSet {
    private float firstValue;
    private float lastValue;
    private float deltaValue;
    /**
     * Cleared by the first two-keyframe lookup, which then caches both end values and their
     * difference; later changes to those keyframes' values are not seen by this set.
     */
    private boolean firstTime = true;

    public FloatKeyframeSet(Keyframe.FloatKeyframe... keyframes) {
        super(keyframes);
    }

    @Override
    public Object getValue(float fraction) {
        return getFloatValue(fraction);
    }

    @Override
    public KeyframeSet copy() {
        return copyFloatKeyframeSet();
    }

    /**
     * The copy starts with a fresh cache and no evaluator, because the constructor takes only the
     * keyframes.
     */
    public FloatKeyframeSet copyFloatKeyframeSet() {
        ArrayList<Keyframe> keyframes = this.keyframes;
        int numKeyframes = this.keyframes.size();
        Keyframe.FloatKeyframe[] newKeyframes = new Keyframe.FloatKeyframe[numKeyframes];
        for (int i = 0; i < numKeyframes; ++i) {
            newKeyframes[i] = (Keyframe.FloatKeyframe) keyframes.get(i).copy();
        }
        return new FloatKeyframeSet(newKeyframes);
    }

    public float getFloatValue(float fraction) {
        // With two keyframes, the set-wide interpolator is used, which was taken from the last
        // keyframe at construction; no per-interval lookup is made.
        if (keyframeCount == 2) {
            if (firstTime) {
                firstTime = false;
                firstValue = ((Keyframe.FloatKeyframe) keyframes.get(0)).getFloatValue();
                lastValue = ((Keyframe.FloatKeyframe) keyframes.get(1)).getFloatValue();
                deltaValue = lastValue - firstValue;
            }
            if (interpolator != null) {
                fraction = interpolator.getInterpolation(fraction);
            }
            if (evaluator == null) {
                return firstValue + (fraction * deltaValue);
            } else {
                return ((Number) evaluator.evaluate(fraction, Float.valueOf(firstValue),
                        Float.valueOf(lastValue))).floatValue();
            }
        }
        // Below the start, the first interval is extrapolated: keyframes (0, 10) and (0.5, 20) at
        // fraction -0.25 give an interval fraction of -0.5 and a value of 5.
        if (fraction <= 0f) {
            final Keyframe.FloatKeyframe prevKeyframe = (Keyframe.FloatKeyframe) keyframes.get(0);
            final Keyframe.FloatKeyframe nextKeyframe = (Keyframe.FloatKeyframe) keyframes.get(1);
            float prevValue = prevKeyframe.getFloatValue();
            float nextValue = nextKeyframe.getFloatValue();
            float prevFraction = prevKeyframe.getFraction();
            float nextFraction = nextKeyframe.getFraction();
            final Interpolator interpolator = nextKeyframe.getInterpolator();
            if (interpolator != null) {
                fraction = interpolator.getInterpolation(fraction);
            }
            float intervalFraction = (fraction - prevFraction) / (nextFraction - prevFraction);
            if (evaluator == null) {
                return prevValue + (intervalFraction * (nextValue - prevValue));
            } else {
                return ((Number) evaluator.evaluate(intervalFraction, Float.valueOf(prevValue),
                    Float.valueOf(nextValue))).floatValue();
            }
        } else if (fraction >= 1f) {
            // At or past the end, the final pair is used with the interpolator of the last
            // keyframe.
            final Keyframe.FloatKeyframe prevKeyframe =
                (Keyframe.FloatKeyframe) keyframes.get(keyframeCount - 2);
            final Keyframe.FloatKeyframe nextKeyframe =
                (Keyframe.FloatKeyframe) keyframes.get(keyframeCount - 1);
            float prevValue = prevKeyframe.getFloatValue();
            float nextValue = nextKeyframe.getFloatValue();
            float prevFraction = prevKeyframe.getFraction();
            float nextFraction = nextKeyframe.getFraction();
            final Interpolator interpolator = nextKeyframe.getInterpolator();
            if (interpolator != null) {
                fraction = interpolator.getInterpolation(fraction);
            }
            float intervalFraction = (fraction - prevFraction) / (nextFraction - prevFraction);
            if (evaluator == null) {
                return prevValue + (intervalFraction * (nextValue - prevValue));
            } else {
                return ((Number) evaluator.evaluate(intervalFraction, Float.valueOf(prevValue),
                        Float.valueOf(nextValue))).floatValue();
            }
        }
        Keyframe.FloatKeyframe prevKeyframe = (Keyframe.FloatKeyframe) keyframes.get(0);
        // Linear search for the first keyframe whose fraction exceeds the input. With values 0, 10
        // and 30 at 0, 0.5 and 1, fraction 0.75 gives (0.75 - 0.5) / 0.5 = 0.5 in the second
        // interval and a value of 20.
        for (int i = 1; i < keyframeCount; ++i) {
            Keyframe.FloatKeyframe nextKeyframe = (Keyframe.FloatKeyframe) keyframes.get(i);
            if (fraction < nextKeyframe.getFraction()) {
                // The interpolator of the interval's end keyframe reshapes the overall fraction
                // before it is normalised into the interval.
                final Interpolator interpolator = nextKeyframe.getInterpolator();
                if (interpolator != null) {
                    fraction = interpolator.getInterpolation(fraction);
                }
                float prevFraction = prevKeyframe.getFraction();
                float intervalFraction = (fraction - prevFraction) /
                    (nextKeyframe.getFraction() - prevFraction);
                float prevValue = prevKeyframe.getFloatValue();
                float nextValue = nextKeyframe.getFloatValue();
                if (evaluator == null) {
                    return prevValue + (intervalFraction * (nextValue - prevValue));
                } else {
                    return ((Number) evaluator.evaluate(intervalFraction, Float.valueOf(prevValue),
                            Float.valueOf(nextValue))).floatValue();
                }
            }
            prevKeyframe = nextKeyframe;
        }

        // Reached only when the input lies at or after the last keyframe's fraction while still
        // below 1.
        return ((Number) keyframes.get(keyframeCount - 1).getValue()).floatValue();
    }

    @Override
    public Object clone() {
        return copyFloatKeyframeSet();
    }
}
