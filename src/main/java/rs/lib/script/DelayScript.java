/*
 * Finishes a script once the tick deltas it has summed reach a set delay. It listens to its own
 * ticker's tickSignal only while the script is both running and playing, and attaches or detaches
 * as start, finish, setPlay and setTicker change that. This setTicker replaces the base one, so
 * the base class's myTicker stays unset and only this class's listener feeds tick().
 */
package rs.lib.script;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.Ticker;

public class DelayScript extends Script {
    private Ticker ticker;
    private long elapsed;
    private double elapsedExact;
    /**
     * Compared against the whole part of the summed deltas; for example a delay of 1000 with ticks
     * of 16 finishes on the 63rd tick, since 62 ticks make 992 and 63 make 1008.
     */
    private long delay;

    public DelayScript() {
        this(1000);
    }

    public DelayScript(long delay) {
        elapsed = 0;
        // Only -1 is refused, with an Error; any other value is stored as given, and unlike
        // setDelay it is not scaled by Log2.timeScale.
        if (delay == -1) throw new Error("delay is -1");
        this.delay = delay;
    }

    /**
     * The counters are reset so a restarted script counts from zero; a script started while paused
     * attaches nothing and waits for setPlay(true).
     */
    protected void doStart() {
        elapsed = 0;
        elapsedExact = 0;
        if (myIsPlay) {
            if (ticker != null) {
                ticker.tickSignal.add(tickListener);
            }
        }
    }

    protected void doFinish() {
        if (ticker != null) ticker.tickSignal.remove(tickListener);
    }

    /**
     * Pausing detaches the listener outright, so no deltas arrive while paused; resuming
     * reattaches only if the script is running, so a paused script that has not yet started stays
     * detached.
     */
    public void setPlay(boolean value) {
        if (myIsPlay == value) return;
        super.setPlay(value);
        if (value) {
            if (myIsRunning) {
                if (ticker != null) ticker.tickSignal.add(tickListener);
            }
        } else {
            if (ticker != null) {
                ticker.tickSignal.remove(tickListener);
            }
        }
    }

    protected void doTick(float delta) {
        // Deltas are summed with their fractions kept, so ticks of 0.5 still add up.
        elapsedExact += delta;
        // The whole part is taken by truncation, so a sum of 999.7 counts as 999 and does not
        // reach a delay of 1000.
        elapsed = (long) elapsedExact;
        if (elapsed >= delay) {
            finish();
        }
    }

    private EventListener tickListener = new EventListener() {
        public void onEvent(Event e) {
            // The delta is read from the ticker at dispatch time and goes through the base tick(),
            // which ticks any subscript before doTick.
            float delta = ticker.deltaTime;
            tick(delta);
        }
    };

    public void setDelay(long value) {
        // Changing the target mid-count is refused with an Error, so the delay can only be changed
        // while stopped.
        if (myIsRunning) throw new Error("DelayScript, script is running");
        delay = (long) (value * Log2.timeScale);
    }

    /**
     * Attaches at once only on a script that is running and playing; otherwise doStart or setPlay
     * attaches later.
     */
    public void setTicker(final Ticker value) {
        ticker = value;
        if (myIsPlay && myIsRunning) {
            ticker.tickSignal.add(tickListener);
        }
    }
}
