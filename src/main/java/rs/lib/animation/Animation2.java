package rs.lib.animation;

import android.view.animation.Interpolator;

public abstract class Animation2 {

	protected Interpolator interpolator;

	/**
	 * Please use this method with a range of {@code [0, 1]};
	 * 
	 * @param fraction
	 *            A time fraction of the animation
	 */
	public void animate(float fraction) {
		// Without an interpolator the raw fraction is applied unchanged, so the easing curve is
		// the only thing that reshapes time.
		float time = interpolator != null
				? interpolator.getInterpolation(fraction) : fraction;

		apply(time);
	}

	/**
	 * Applies the animation at the fraction of its time, as animate.
	 */
	public void setProgress(float fraction) {
		animate(fraction);
	}

	public void setPhase(float fraction) {
		animate(fraction);
	}

	/*
	 * Property setter
	 */
	protected abstract void apply(float time);
}
