/*
 * Simulates a damped spring that swings an angle, in degrees, toward a rest point and rotates an
 * optional display object to match. A Timer fires tickListener at 25 steps per second. Each tick
 * runs updatePhysics, which integrates, clamps to ±maxAngle and calls setAngle (dispatching
 * changed), then applyRotation pushes the angle to the target. The timer runs only while enabled
 * and dirty both hold. The parameter setters set dirty, and updatePhysics clears it once motion
 * settles, so the stick sleeps until stiffness, offset or damping change again.
 */
package rs.lib.physics;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.render.DisplayObject;
import rs.lib.util.Timer;

public class VerticalStick {
    private String name;
    public Signal changed;

    /**
     * 25 steps per second gives a timeStep of 0.04 s and, with Log2.timeScale of 1, a 40 ms timer
     * interval.
     */
    private static float ticksPerSecond = 25.f;

    private EventListener tickListener = new EventListener() {
        public void onEvent(Event e) {

            // After dispose a tick is logged and skipped, so no rotation is applied.
            if (disposed) {
                Log2.error("VerticalStick.tick(), the object instanceof already disposed");
                return;
            }

            updatePhysics();
            applyRotation();
        }
    };

    public float maxAngle = 90;

    private boolean enabled = false;
    private boolean dirty = false;
    private float stiffness = 1;
    private float damping = 0.8f;
    private float offset = 0;

    private float angle = 0;
    /**
     * Holds the angle from the previous step, not a rate; updatePhysics derives motion as angle
     * minus this value.
     */
    private float velocity = 0;

    private boolean disposed = false;

    private float timeStep;

    protected DisplayObject target;
    private Timer ticker;

    public void setName(String name) {
        this.name = name;
    }

    public VerticalStick() {
        this(null);
    }

    public VerticalStick(DisplayObject _target) {
        target = _target;
        changed = new Signal();

        timeStep = 1.f / ticksPerSecond;
        long interval = (long)(Math.max(0, timeStep * 1000) * Log2.timeScale);
        ticker = new Timer(interval);
        ticker.tickDispatcher.add(tickListener);

        enabled = true;
        // dirty is still false here, so the ticker stays stopped until a setter marks the stick
        // dirty.
        updateTicker();
    }

    public void dispose() {
        ticker.tickDispatcher.remove(tickListener);
        ticker.stop();
        disposed = true;
    }

    private void updatePhysics() {
        float force = computeForce();
        // Verlet step. Example: angle 0, previous 0, stiffness 1 and offset 10 give force 10 and
        // acceleration 10*0.04*0.04 = 0.016, so the new angle is 0.016.
        float delta = angle - velocity;
        float acceleration = force * timeStep * timeStep;
        float rawAngle = damping * delta + acceleration + angle;
        velocity = angle;

        boolean overAngle = false;
        float a = rawAngle;
        if (rawAngle > maxAngle) {
            a = maxAngle;
            // Mirrors the previous angle across the limit so the next delta reverses, a bounce:
            // previous 88 and limit 90 give previous 92, and the next delta is -2.
            velocity = a - velocity + a;
            overAngle = true;
        }
        else if (rawAngle < -maxAngle) {
            a = -maxAngle;
            velocity = a - velocity + a;
            overAngle = true;
        }
        setAngle(a);

        // Settles when both motion and pull are tiny, or when the stick is pinned at a limit with
        // little motion; clearing dirty then stops the timer.
        if(Math.abs(delta) + Math.abs(acceleration) < 0.01f || Math.abs(delta) < 0.01f && overAngle) {
            //
            // deactivate
            //
            dirty = false;
            updateTicker();
        }
    }

    private float computeForce() {
        // Spring pull toward offset/stiffness: the angle rests where -angle*stiffness + offset is
        // zero.
        float ret = -angle * stiffness + offset;
        return ret;
    }

    private void applyRotation() {
        applyAngle(angle);
    }

    protected void applyAngle(float angle) {
        // Converts degrees to radians, so 90 becomes π/2.
        if (target != null)
            target.setRotation((float)(Math.PI * angle / 180.0));
    }

    public DisplayObject getTarget() {
        return target;
    }
    public void setTarget(DisplayObject _target) {
        target = _target;
        applyRotation();
    }

    public void setStiffness(float newValue) {
        if (stiffness != newValue) {
            stiffness = newValue;

            dirty = true;
            updateTicker();
        }
    }

    public void setOffset(float newOffset) {
        if (offset != newOffset) {
            offset = newOffset;

            dirty = true;
            updateTicker();
        }
    }

    public void reset() {
        // Setting the previous angle to the same value zeroes the motion; dirty and the ticker are
        // left as they are.
        setAngle(0);
        velocity = angle;
        applyRotation();
    }

    public void setDamping(float newValue) {
        // Unlike the other setters, this marks dirty even when the value is unchanged.
        damping = newValue;
        dirty = true;
        updateTicker();
    }

    public void setEnabled(boolean value) {
        if (enabled != value) {
            // Disabling stops the timer but keeps dirty, so re-enabling resumes an unsettled
            // swing.
            enabled = value;

            updateTicker();
        }
    }

    private void updateTicker() {
        boolean on = enabled && dirty ? true : false;
        if (ticker.isRunning() == on)
            //
            // we are up to date
            //
            return;

        if (on) {
            ticker.start();
        }
        else {
            ticker.stop();
        }
    }

    private void setAngle(float value) {
        if (angle != value) {
            // changed fires only on a real change, including clamped and reset angles.
            angle = value;

            changed.dispatch(null);
        }
    }
}
