/*
 * Scales a view, and optionally fades it, between an unfocused state at progress 0 and a focused
 * state at progress 1. animateTo stops any running timer, records the current progress as the
 * start and the distance to the target as delta, then starts a TimeAnimator. On each tick,
 * onTimeUpdate turns elapsed time into an eased fraction and passes startValue + fraction * delta
 * to setProgress, which writes the scale and alpha. Because progress persists between calls, an
 * interrupted animation continues from wherever it stopped.
 */
package yo.tv;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeAnimator;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

public class FocusAlphaAnimator implements TimeAnimator.TimeListener{
    /**
     * Length of the animation in milliseconds, compared directly with the TimeAnimator's total
     * elapsed time.
     */
    private final int duration;

    private final Interpolator interpolator;
    private final TimeAnimator timer;

    private View view;

    // delta of progress between start and end
    private float delta;
    /**
     * Progress at the moment animateTo started the timer; onTimeUpdate adds the eased share of
     * delta to it.
     */
    private float startValue;

    // current progress
    private float progress = 0;

    /**
     * Scale added on top of 1 at full progress; finalScale 1.1 gives 0.1, so progress 0.5 yields
     * scale 1.05.
     */
    private final float scaleRange;
    /**
     * When true, setProgress also moves alpha from minAlpha at progress 0 to 1 at progress 1.
     */
    public boolean alphaEnabled = false;
    public float minAlpha = 0.8f;
    /**
     * Pending property alpha animation; the next animateTo cancels it, and its end listener sets
     * this back to null.
     */
    private ViewPropertyAnimator alphaAnimator;

    public FocusAlphaAnimator(View view, float finalScale, int duration) {
        timer = new TimeAnimator();
        interpolator = new AccelerateDecelerateInterpolator();

        this.view = view;
        this.duration = duration;
        this.scaleRange = finalScale - 1f;
        // Registers this object so the timer calls onTimeUpdate on every frame.
        timer.setTimeListener(this);
    }

    /**
     * Applies a 0-1 progress value to the view's scale and, optionally, its alpha.
     */
    public void setProgress(float targetProgress) {
        this.progress = targetProgress;
        float scale = 1 + scaleRange * progress;
        view.setScaleX(scale);
        view.setScaleY(scale);
        // With minAlpha 0.8 and progress 0.5, alpha becomes 0.8 + 0.2 * 0.5 = 0.9.
        if (alphaEnabled) view.setAlpha(minAlpha + (1f - minAlpha) * progress);
    }

    private void stopTimer() {
        timer.end();
    }

    public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
        float fraction = 0;
        // Once elapsed time reaches the duration, the fraction is clamped to 1 and the timer ends,
        // so the last frame lands exactly on the target.
        if (totalTime >= duration) {
            fraction = 1f;
            timer.end();
        } else {
            // With duration 300 and totalTime 150, the fraction is 0.5 before easing.
            fraction = (float) (((double) totalTime) / duration);
        }
        float alpha = fraction;
        // Accelerate-decelerate easing reshapes the middle of the curve, but 0 and 1 still map to
        // 0 and 1.
        if (interpolator != null) alpha = interpolator.getInterpolation(alpha);
        setProgress(startValue + alpha * delta);
    }

    public void animateTo(boolean enabled, boolean instantly) {
        // The timer is stopped first so that an earlier run cannot keep writing progress alongside
        // the new one.
        stopTimer();
        float targetProgress = enabled ? 1f : 0f;
        float targetAlpha = 1f - minAlpha;
        // Uses the same formula as setProgress: minAlpha when disabled, 1 when enabled.
        targetAlpha = minAlpha + targetAlpha * targetProgress;

        if (alphaAnimator != null) alphaAnimator.cancel();
        if (instantly) {
            setProgress(targetProgress);
            if (alphaEnabled) view.setAlpha(targetAlpha);
        } else if (progress != targetProgress) {
            // Starting from the current progress lets a reversal continue smoothly; for example,
            // progress 0.6 heading to 0 gives delta -0.6.
            startValue = progress;
            delta = (targetProgress - startValue);
            timer.start();
            if (alphaEnabled) {
                alphaAnimator = view.animate();
                alphaAnimator.alpha(targetAlpha);
                alphaAnimator.setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        alphaAnimator = null;
                    }
                });
            }
        }
    }
}
