/*
 * Produces a value that wanders around a base by repeatedly picking a random target in [base -
 * loRadius, base + hiRadius] and moving toward it by the interpolation functor's f(t), where t is
 * the number of seconds since the current segment began. A Timer drives interpolationTick while
 * play is on. myLastValue being NaN marks the segment as invalid, so the next tick starts a fresh
 * one from the base value. The base, radius and fps setters and stopping play all invalidate the
 * segment, and every tick that moves the value dispatches onChange.
 */
package yo.lib.stage.util;

import java.util.Date;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.util.Timer;

public class DynamicWindSpeedGenerator {
    private boolean myIsDebug = false;

    private float myDebugDv = 0.05f;

    private float myBaseValue = 0;
    private float myHiRaduis = 0;
    private float myLoRadius = 0;
    private float myValue = 0;

    /**
     * NaN means no segment is running, so the next tick starts one instead of advancing.
     */
    private float myLastValue = Float.NaN;
    private float myNextValue;

    private Date myLastTime = null;
    private boolean myIsPlay = false;
    private Timer myTimer;
    private float myFps = 25;
    public Signal onChange = new Signal();

    /**
     * The default functor gives f(t) = t + 2.5t².
     */
    private InterpolationFunctor myInterpolationFunctor = new SimpleInterpolationFunctor(1, 5);


    public static abstract class InterpolationFunctor {
        public InterpolationFunctor(float velocity, float acceleration) {
            this.v = velocity;
            this.a = acceleration;
        }

        public float v;
        public float a;
        abstract public float f(float t);
    }

    public static class SimpleInterpolationFunctor extends InterpolationFunctor {
        public SimpleInterpolationFunctor(float velocity, float acceleration) {
            super(velocity, acceleration);
        }

        public float f(float t) {
            // The distance covered from the segment start: with v=0 and a=10, f(0.5) = 1.25.
            return v * t + a * t * t / 2;
        }
    }

    public DynamicWindSpeedGenerator() {
        setRadius(2);

        // An initial 40 ms delay scaled by Log2.timeScale; setFps replaces it through
        // validateDelay.
        myTimer = new Timer((long)(40 * Log2.timeScale));
        myTimer.tickDispatcher.add(interpolationTick);
    }

    public void dispose() {
        myTimer.tickDispatcher.remove(interpolationTick);
        myTimer.stop();
    }

    private void startInterpolation(float startingValue) {
        myLastValue = startingValue;
        myLastTime = new Date();
        // The target is uniform in [min, max); with base 10 and both radii 2 it falls in [8, 12).
        myNextValue = (float) (getMin() + Math.random() * (getMax() - getMin()));
    }

    public boolean isPlay() {
        return myIsPlay;
    }

    public void setPlay(boolean value) {
        if (myIsPlay == value) return;

        myIsPlay = value;
        validateTimer();
    }

    /**
     * The timer is touched only when its running state differs from the flag. Stopping also
     * invalidates the segment, so resuming starts fresh rather than jumping by the paused time.
     */
    private void validateTimer() {
        boolean isPlay = myIsPlay;
        if (myTimer.isRunning() == isPlay) return;

        if (isPlay) {
            myTimer.start();
        } else {
            myTimer.stop();
        }

        if (!isPlay) {
            invalidateInterpolation();
        }
    }

    public float getValue() {
        return myValue;
    }

    public void setBaseValue(float v) {
        if (Float.isNaN(v)) {
            Log2.error("v is NaN");
            return;
        }

        if (myBaseValue == v) return;
        myBaseValue = v;
        // The current value snaps to the new base at once, before any tick runs.
        myValue = v;
        invalidateInterpolation();
    }

    public float getBaseValue() {
        return myBaseValue;
    }

    public void setRadius(float radius) {
        boolean changed = false;

        if (myHiRaduis != radius) {
            myHiRaduis = radius;
            changed = true;
        }

        if (myLoRadius != radius) {
            myLoRadius = radius;
            changed = true;
        }

        if (changed)
            invalidateInterpolation();
    }

    public void setHiRadius(float radius) {
        if (myHiRaduis == radius) return;

        myHiRaduis = radius;
        invalidateInterpolation();
    }

    public void setLoRadius(float radius) {
        if (myLoRadius == radius) return;

        myLoRadius = radius;
        invalidateInterpolation();
    }

    public void setInterpolationFunctor(InterpolationFunctor functor) {
        myInterpolationFunctor = functor;
    }

    private float getMax() {
        return myBaseValue + myHiRaduis;
    }

    private float getMin() {
        return myBaseValue - myLoRadius;
    }

    private void invalidateInterpolation() {
        myLastValue = Float.NaN;
    }

    private EventListener interpolationTick = new EventListener() {
        public void onEvent(Event event) {
            if (myIsDebug) {
                debugInterpolationTick();
                return;
            }

            // The tick that follows an invalidation only records the start; the value is neither
            // changed nor dispatched.
            if (Float.isNaN(myLastValue)) {
                startInterpolation(myBaseValue);
                return;
            }

            if (myLastTime == null) throw new RuntimeException("myLastTime is null, myLastValue="+myLastValue);

            long now = new Date().getTime();
            long elapsed = now - myLastTime.getTime();
            float t = elapsed / 1000f;
            float offset = myInterpolationFunctor.f(t);
            float dv = myNextValue - myLastValue;

            // f(t) gives the magnitude, and the sign follows the direction to the target.
            if (dv < 0) offset = -offset;

            myValue = myLastValue + offset;

            // On overshoot the value is clamped to the target and a new segment starts from it:
            // last 10, next 11, offset 1.25 gives 11.
            if (Math.abs(offset) > Math.abs(myNextValue - myLastValue)) {

                myValue = myNextValue;
                dispatchValueChange();
                startInterpolation(myValue);
                return;
            }

            dispatchValueChange();

        }
    };

    private void dispatchValueChange() {
        onChange.dispatch(null);
    }

    private void debugInterpolationTick() {
        // Debug mode steps the value by ±0.05 and reverses before its magnitude would pass 10.
        if (Math.abs(myValue + myDebugDv) > 10) {
            myDebugDv = -myDebugDv;
        }

        myValue += myDebugDv;
        dispatchValueChange();
    }

    public void setFps(float value) {
        if (myFps == value) return;

        myFps = value;
        validateDelay();
        invalidateInterpolation();
    }

    private void validateDelay() {
        // At fps 5 and timeScale 1 the delay is 200 ms; Math.max keeps it non-negative.
        long delay = (long) Math.max(0, 1000f / myFps * Log2.timeScale);
        myTimer.setDelay(delay);
    }
}
