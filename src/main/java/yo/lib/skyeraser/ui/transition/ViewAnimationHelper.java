/*
 * Runs short show and hide animations on a view and reports their start and end through two
 * Signals that callers subscribe to. The view is held weakly: fadeIn, fadeOut and transitionTo use
 * view animations, while start and stop drive a looping background-colour pulse made of
 * ValueAnimators. In the pulse, reveal and hide each launch the other from their end callback
 * while running is true. stop clears that flag before cancelling the animator held in the field,
 * which ends the cycle.
 */
package yo.lib.skyeraser.ui.transition;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;

import java.lang.ref.WeakReference;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;

import yo.lib.R;

@SuppressWarnings("all")
public class ViewAnimationHelper {
    /**
     * Fired with a null payload when an animation finishes; for transitionTo it comes from the
     * container's slide, not from the fade.
     */
    public Signal endEvent = new Signal();
    public Signal startEvent = new Signal();

    private WeakReference<View> viewRef;
    private boolean hideFirst;
	private ValueAnimator animator;
    private boolean running;

    public ViewAnimationHelper(View view){
        this.viewRef = new WeakReference<View>(view);
    }

    /**
     * hideFirst picks the phase start() begins with: fading the tint out from full strength, or
     * fading it in from transparent.
     */
    public ViewAnimationHelper(View view, boolean hideFirst){
        this.viewRef = new WeakReference<View>(view);
        this.hideFirst = hideFirst;
    }

    /**
     * A second helper on the same view runs the fade, so only its start is forwarded to this
     * helper's startEvent, while this helper's endEvent is tied to the slide. Both last 200 ms, so
     * they start and end together.
     */
    public void transitionTo(View container){
        ViewAnimationHelper hideAnimHelper = new ViewAnimationHelper(viewRef.get());
        hideAnimHelper.startEvent.add(new EventListener() {
            @Override
            public void onEvent(Event event) {
                startEvent.dispatch(null);
            }
        });
        hideAnimHelper.fadeIn();
        slideUp(container);
    }

    /**
     * Moves the view from one full height above its laid-out position down into place; for
     * example, height 300 starts at a y offset of -300. An unmeasured view has height 0 and does
     * not move, but endEvent still fires.
     */
    private void slideUp(View view) {
        int height = view.getHeight();

        TranslateAnimation translate = new TranslateAnimation(0, 0, -height, 0);
        translate.setDuration(200);
        translate.setInterpolator(new DecelerateInterpolator());
        translate.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                endEvent.dispatch(null);
            }
        });

        view.startAnimation(translate);
    }

    /**
     * Hiding the view before starting keeps it from showing at full opacity before the first
     * frame; onAnimationStart makes it visible as the fade begins.
     */
    public void fadeIn(){
        final View view = viewRef.get();
        Animation fadeIn = AnimationUtils.loadAnimation(view.getContext(), R.anim.fade_in);
        fadeIn.setDuration(200);
        fadeIn.setInterpolator(new LinearInterpolator());
        fadeIn.setAnimationListener(new Animation.AnimationListener(){
            @Override
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
                startEvent.dispatch(null);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                    endEvent.dispatch(null);
            }
        });
        view.setVisibility(View.INVISIBLE);
        view.startAnimation(fadeIn);
    }

    /**
     * The view is set INVISIBLE at the end so that it stays hidden once the animation's transform
     * is dropped.
     */
    public void fadeOut(){
        final View view = viewRef.get();
        Animation fadeIn = AnimationUtils.loadAnimation(view.getContext(), R.anim.fade_out);
        fadeIn.setDuration(200);
        fadeIn.setInterpolator(new LinearInterpolator());
        fadeIn.setAnimationListener(new Animation.AnimationListener(){
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.INVISIBLE);
                endEvent.dispatch(null);
            }
        });
        view.startAnimation(fadeIn);
    }

    /**
     * A one-off 500 ms fade that needs no helper instance and fires no signals; GONE also frees
     * the view's layout space.
     */
    public static void fadeOutAndHide(final View view){
        Animation fadeOut = AnimationUtils.loadAnimation(view.getContext(), R.anim.fade_out);
        fadeOut.setDuration(500);
        fadeOut.setInterpolator(new LinearInterpolator());
        fadeOut.setAnimationListener(new Animation.AnimationListener(){
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }
        });
        view.startAnimation(fadeOut);
    }

    private void logEvent(String eventName, Object ... args){
    }

    /**
     * Raises the alpha byte from 0 to 0x70 over 750 ms on the fixed RGB 0x87ff15; at the end the
     * colour is 0x70<<24 | 0x87ff15 = 0x7087ff15, about 44% opaque.
     */
    private void reveal(){
        logEvent("showRevealAnimation");
        animator = ValueAnimator.ofInt(0, 0x70);
        animator.setDuration(750);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int alpha = ((Integer) valueAnimator.getAnimatedValue());
                int color = (alpha << 24) | 0x87ff15;
                applyBackgroundColor(color);
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // cancel() also delivers onAnimationEnd, so this check is what stops the loop
                // after stop() has cleared running.
                if(running)hide();
            }

            // Resets the tint so a stopped pulse leaves no coloured background behind.
            @Override
            public void onAnimationCancel(Animator animator) {
                applyBackgroundColor(Color.TRANSPARENT);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        animator.start();
    }


    private void hide(){
        logEvent("showHideAnimation");
        // Mirror of reveal, fading the same colour from alpha 0x70 down to 0.
        animator = ValueAnimator.ofInt(0x70, 0);
        animator.setDuration(750);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int alpha = ((Integer) valueAnimator.getAnimatedValue());
                int color = (alpha << 24) | 0x87ff15;
                applyBackgroundColor(color);
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if(running)reveal();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                applyBackgroundColor(Color.TRANSPARENT);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        animator.start();
    }

    /**
     * The view may have been garbage-collected since the reference was taken; in that case the
     * frame is skipped.
     */
    private void applyBackgroundColor(int color) {
        View view = viewRef.get();
        if (view != null)
            view.setBackgroundColor(color);
    }

    public void start() {
        logEvent("start");
        running = true;
        if(hideFirst)hide();
        else reveal();
    }

    /**
     * running must drop before cancel, because cancel triggers the end callbacks that would
     * otherwise start the next phase.
     */
    public void stop() {
        logEvent("stop");
        running = false;
        if(animator != null) {
            animator.cancel();
            animator = null;
        }
    }
}
