package yo.host.control;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;

import yo.host.ambient.TiltSensor;

/**
 * The app's tilt sensor: runs while the app is in front, feeds the stage's parallax, and reports
 * shakes through signal while shaking is enabled.
 */
public class PrefsManager extends TiltSensor {
    public Signal signal = new Signal();
    private boolean enabled = false;

    /**
     * This listener stays on shakeSignal for good; enabled only decides whether a shake is passed
     * on to signal.
     */
    private EventListener shakeListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            if (enabled) signal.dispatch(null);
        }
    };

    public PrefsManager() {
        shakeSignal.add(shakeListener);
        setParallaxEnabled(true);
    }

    public void setRunning(boolean value) {
        setActive(value);
    }

    /**
     * Does not start or stop the sensor; setRunning does that.
     */
    public void setEnabled(boolean value) {
        enabled = value;
    }
}
