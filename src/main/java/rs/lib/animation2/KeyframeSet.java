/*
 * Holds an ordered list of keyframes and maps an overall animation fraction to a value. It finds
 * the bounding pair of keyframes and hands the local fraction within that pair to the evaluator.
 * The static factories spread raw values evenly over 0 to 1 and pick the float, long or object
 * subclass; subclasses override getValue and copy.
 */
package rs.lib.animation2;

import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.Arrays;

class KeyframeSet {

	/**
	 * Sets the Evaluator to be used when calculating animated values. FloatKeyframeSet and
	 * LongKeyframeSet interpolate linearly when no evaluator is set.
	 * 
	 * @param evaluator
	 *            The Evaluator to be used to calculate animated values.
	 */
	public void setEvaluator(Evaluator evaluator) {
		// The base getValue calls the evaluator without a null check, so an object set needs one
		// before any lookup.
		this.evaluator = evaluator;
	}

	int keyframeCount;
	Keyframe firstKeyframe;
	Keyframe lastKeyframe;
	Evaluator evaluator;
	ArrayList<Keyframe> keyframes;
	/**
	 * Taken from the last keyframe at construction and applied only on the two-keyframe path.
	 */
	Interpolator interpolator;

	@Override
	public Object clone() {
		return copy();
	}

	public KeyframeSet(Keyframe... keyframes) {
		keyframeCount = keyframes.length;
		this.keyframes = new ArrayList<Keyframe>();
		this.keyframes.addAll(Arrays.asList(keyframes));
		// An empty keyframe array makes this get throw IndexOutOfBoundsException.
		this.firstKeyframe = this.keyframes.get(0);
		this.lastKeyframe = this.keyframes.get(keyframeCount - 1);
		this.interpolator = lastKeyframe.getInterpolator();
	}

	public static KeyframeSet ofLong(long... values) {
		int numKeyframes = values.length;
		Keyframe.IntKeyframe keyframes[] = new Keyframe.IntKeyframe[Math
				.max(numKeyframes, 2)];
		// One value yields a start keyframe at 0 with no value and the value itself at 1. n values
		// sit at i / (n - 1), so three values land at 0, 0.5 and 1. An empty array fails on
		// values[0].
		if (numKeyframes == 1) {
			keyframes[0] = (Keyframe.IntKeyframe) Keyframe.ofInt(0f);
			keyframes[1] = (Keyframe.IntKeyframe) Keyframe.ofInt(1f, values[0]);
		} else {
			keyframes[0] = (Keyframe.IntKeyframe) Keyframe.ofInt(0f, values[0]);
			for (int i = 1; i < numKeyframes; ++i) {
				keyframes[i] = (Keyframe.IntKeyframe) Keyframe.ofInt(
						((float) i) / (numKeyframes - 1), values[i]);
			}
		}
		return new LongKeyframeSet(keyframes);
	}

	public static KeyframeSet ofFloat(float... values) {
		int numKeyframes = values.length;
		Keyframe.FloatKeyframe keyframes[] = new Keyframe.FloatKeyframe[Math
				.max(numKeyframes, 2)];
		if (numKeyframes == 1) {
			keyframes[0] = (Keyframe.FloatKeyframe) Keyframe.ofFloat(0f);
			keyframes[1] = (Keyframe.FloatKeyframe) Keyframe
					.ofFloat(1f, values[0]);
		} else {
			keyframes[0] = (Keyframe.FloatKeyframe) Keyframe.ofFloat(0f,
					values[0]);
			for (int i = 1; i < numKeyframes; ++i) {
				keyframes[i] = (Keyframe.FloatKeyframe) Keyframe.ofFloat(
						((float) i) / (numKeyframes - 1), values[i]);
			}
		}
		return new FloatKeyframeSet(keyframes);
	}

	public static KeyframeSet ofObject(Object... values) {
		int numKeyframes = values.length;
		Keyframe.ObjectKeyframe keyframes[] = new Keyframe.ObjectKeyframe[Math
				.max(numKeyframes, 2)];
		if (numKeyframes == 1) {
			keyframes[0] = (Keyframe.ObjectKeyframe) Keyframe.ofObject(0f);
			keyframes[1] = (Keyframe.ObjectKeyframe) Keyframe.ofObject(1f,
					values[0]);
		} else {
			keyframes[0] = (Keyframe.ObjectKeyframe) Keyframe.ofObject(0f,
					values[0]);
			for (int i = 1; i < numKeyframes; ++i) {
				keyframes[i] = (Keyframe.ObjectKeyframe) Keyframe.ofObject(
						((float) i) / (numKeyframes - 1), values[i]);
			}
		}
		return new KeyframeSet(keyframes);
	}

	public KeyframeSet copy() {
		ArrayList<Keyframe> keyframes = this.keyframes;
		int numKeyframes = this.keyframes.size();
		Keyframe[] newKeyframes = new Keyframe[numKeyframes];
		for (int i = 0; i < numKeyframes; ++i) {
			newKeyframes[i] = keyframes.get(i).copy();
		}
		// The new set gets copied keyframes but no evaluator, so one must be set again.
		KeyframeSet newSet = new KeyframeSet(newKeyframes);
		return newSet;
	}

	public Object getValue(float fraction) {

		// Special case of only two keyframes
		if (keyframeCount == 2) {
			if (interpolator != null) {
				fraction = interpolator.getInterpolation(fraction);
			}
			return evaluator.evaluate(fraction, firstKeyframe.getValue(),
					lastKeyframe.getValue());
		}
		// Before the start, the first interval is extended backwards; the interpolator comes from
		// the second keyframe, which ends that interval.
		if (fraction <= 0f) {
			final Keyframe nextKeyframe = keyframes.get(1);
			final Interpolator interpolator = nextKeyframe.getInterpolator();
			if (interpolator != null) {
				fraction = interpolator.getInterpolation(fraction);
			}
			final float prevFraction = firstKeyframe.getFraction();
			float intervalFraction = (fraction - prevFraction)
					/ (nextKeyframe.getFraction() - prevFraction);
			return evaluator.evaluate(intervalFraction,
					firstKeyframe.getValue(), nextKeyframe.getValue());
		}

		// At or past 1 the last interval is used: with a final pair at 0.5 and 1, fraction 1 gives
		// a local fraction of 1 and the last value.
		if (fraction >= 1f) {
			final Keyframe prevKeyframe = keyframes.get(keyframeCount - 2);
			final Interpolator interpolator = lastKeyframe.getInterpolator();
			if (interpolator != null) {
				fraction = interpolator.getInterpolation(fraction);
			}
			final float prevFraction = prevKeyframe.getFraction();
			float intervalFraction = (fraction - prevFraction)
					/ (lastKeyframe.getFraction() - prevFraction);
			return evaluator.evaluate(intervalFraction,
					prevKeyframe.getValue(), lastKeyframe.getValue());
		}
		Keyframe prevKeyframe = firstKeyframe;
		for (int i = 1; i < keyframeCount; ++i) {
			Keyframe nextKeyframe = keyframes.get(i);
			// The comparison is strict, so a fraction equal to a keyframe's time moves on to the
			// next interval, where it maps to local fraction 0.
			if (fraction < nextKeyframe.getFraction()) {
				final Interpolator interpolator = nextKeyframe
						.getInterpolator();
				if (interpolator != null) {
					fraction = interpolator.getInterpolation(fraction);
				}
				final float prevFraction = prevKeyframe.getFraction();
				float intervalFraction = (fraction - prevFraction)
						/ (nextKeyframe.getFraction() - prevFraction);
				return evaluator.evaluate(intervalFraction,
						prevKeyframe.getValue(), nextKeyframe.getValue());
			}
			prevKeyframe = nextKeyframe;
		}
		// Reached when the input lies at or beyond the last keyframe's time but below 1; the last
		// value is returned without evaluation.
		return lastKeyframe.getValue();
	}

	@Override
	public String toString() {
		// Lists every keyframe value, each followed by two spaces, after one leading space.
		String result = " ";
		for (int i = 0; i < keyframeCount; ++i) {
			result += keyframes.get(i).getValue() + "  ";
		}
		return result;
	}

}
