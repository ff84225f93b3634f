/*
 * Long version of KeyframeSet over IntKeyframe entries, which store long values. Lookups follow
 * the base class's search for the bounding pair but return primitive longs. Without an evaluator,
 * linear results are truncated toward zero; with one, the bounds are passed as autoboxed Long
 * values.
 */
package rs.lib.animation2;

import android.view.animation.Interpolator;

import java.util.ArrayList;

class LongKeyframeSet extends KeyframeSet {
    private long firstValue;
    private long lastValue;
    private long deltaValue;
    /**
     * Cleared by the first two-keyframe lookup, which then caches both end values and their
     * difference for every later call.
     */
    private boolean firstTime = true;

    public LongKeyframeSet(Keyframe.IntKeyframe... keyframes) {
        super(keyframes);
    }

    @Override
    public Object getValue(float fraction) {
        return getLongValue(fraction);
    }

    @Override
    public KeyframeSet copy() {
        return copyLongKeyframeSet();
    }

    /**
     * Each keyframe is copied through its own copy method; neither the evaluator nor the cache is
     * carried over.
     */
    public LongKeyframeSet copyLongKeyframeSet() {
        ArrayList<Keyframe> keyframes = this.keyframes;
        int numKeyframes = this.keyframes.size();
        Keyframe.IntKeyframe[] newKeyframes = new Keyframe.IntKeyframe[numKeyframes];
        for (int i = 0; i < numKeyframes; ++i) {
            newKeyframes[i] = (Keyframe.IntKeyframe) keyframes.get(i).copy();
        }
        return new LongKeyframeSet(newKeyframes);
    }

    public long getLongValue(float fraction) {
        if (keyframeCount == 2) {
            if (firstTime) {
                firstTime = false;
                firstValue = ((Keyframe.IntKeyframe) keyframes.get(0)).getLongValue();
                lastValue = ((Keyframe.IntKeyframe) keyframes.get(1)).getLongValue();
                deltaValue = lastValue - firstValue;
            }
            if (interpolator != null) {
                fraction = interpolator.getInterpolation(fraction);
            }
            if (evaluator == null) {
                // The long cast truncates the product: going from 0 to 10 at fraction 0.55 gives
                // 5, not 6.
                return firstValue + (long)(fraction * deltaValue);
            } else {
                // firstValue and lastValue are autoboxed to Long, so the evaluator must accept
                // Long inputs and return a Number.
                return ((Number) evaluator.evaluate(fraction, firstValue,
                        lastValue)).longValue();
            }
        }
        // Before the start, the first interval is extrapolated: keyframes (0, 100) and (0.5, 200)
        // at fraction -0.5 give a local fraction of -1 and a value of 0.
        if (fraction <= 0f) {
            final Keyframe.IntKeyframe prevKeyframe = (Keyframe.IntKeyframe) keyframes.get(0);
            final Keyframe.IntKeyframe nextKeyframe = (Keyframe.IntKeyframe) keyframes.get(1);
            long prevValue = prevKeyframe.getLongValue();
            long nextValue = nextKeyframe.getLongValue();
            float prevFraction = prevKeyframe.getFraction();
            float nextFraction = nextKeyframe.getFraction();
            final Interpolator interpolator = nextKeyframe.getInterpolator();
            if (interpolator != null) {
                fraction = interpolator.getInterpolation(fraction);
            }
            float intervalFraction = (fraction - prevFraction) / (nextFraction - prevFraction);
            if (evaluator == null) {
                return prevValue + (long)(intervalFraction * (nextValue - prevValue));
            } else {
                return ((Number) evaluator.evaluate(intervalFraction, prevValue,
                    nextValue)).longValue();
            }
        } else if (fraction >= 1f) {
            // At or past the end, the final pair is used with the last keyframe's interpolator.
            final Keyframe.IntKeyframe prevKeyframe =
                (Keyframe.IntKeyframe) keyframes.get(keyframeCount - 2);
            final Keyframe.IntKeyframe nextKeyframe =
                (Keyframe.IntKeyframe) keyframes.get(keyframeCount - 1);
            long prevValue = prevKeyframe.getLongValue();
            long nextValue = nextKeyframe.getLongValue();
            float prevFraction = prevKeyframe.getFraction();
            float nextFraction = nextKeyframe.getFraction();
            final Interpolator interpolator = nextKeyframe.getInterpolator();
            if (interpolator != null) {
                fraction = interpolator.getInterpolation(fraction);
            }
            float intervalFraction = (fraction - prevFraction) / (nextFraction - prevFraction);
            if (evaluator == null) {
                return prevValue + (long)(intervalFraction * (nextValue - prevValue));
            } else {
                return ((Number) evaluator.evaluate(intervalFraction, prevValue,
                        nextValue)).longValue();
            }
        }
        Keyframe.IntKeyframe prevKeyframe = (Keyframe.IntKeyframe) keyframes.get(0);
        // Walks forward to the first keyframe later than the input. With values 0, 100 and 300 at
        // 0, 0.5 and 1, fraction 0.25 gives a local fraction of 0.5 and a value of 50.
        for (int i = 1; i < keyframeCount; ++i) {
            Keyframe.IntKeyframe nextKeyframe = (Keyframe.IntKeyframe) keyframes.get(i);
            if (fraction < nextKeyframe.getFraction()) {
                // The end keyframe's interpolator reshapes the global fraction before it is made
                // local to the interval.
                final Interpolator interpolator = nextKeyframe.getInterpolator();
                if (interpolator != null) {
                    fraction = interpolator.getInterpolation(fraction);
                }
                float prevFraction = prevKeyframe.getFraction();
                float intervalFraction = (fraction - prevFraction) /
                    (nextKeyframe.getFraction() - prevFraction);
                long prevValue = prevKeyframe.getLongValue();
                long nextValue = nextKeyframe.getLongValue();
                if (evaluator == null) {
                    return prevValue + (long)(intervalFraction * (nextValue - prevValue));
                } else {
                    return ((Number) evaluator.evaluate(intervalFraction, prevValue,
                            nextValue)).longValue();
                }
            }
            prevKeyframe = nextKeyframe;
        }

        // Only reached when the input sits at or after the last keyframe's time yet below 1.
        return ((Number) keyframes.get(keyframeCount - 1).getValue()).longValue();
    }

    @Override
    public Object clone() {
        return copyLongKeyframeSet();
    }
}
