/*
 * A script driven by a Timer rather than a Ticker: subclasses override onTimer, which runs on each
 * timer tick. The timer runs only while the script is running and playing; start, setPlay and
 * finish bring it in line with that.
 */
package rs.lib.script;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.Timer;

public class TimerScript extends Script {

    protected Timer timer;
    protected long interval;

    public TimerScript() {
        this(33);
    }

    public TimerScript(long interval) {
        // The interval is scaled by Log2.timeScale; the default is 33.
        timer = new Timer((long) (interval * Log2.timeScale));
    }

    @Override
    public void start() {
        // super.start runs first so myIsRunning is already true when updateTimer checks it.
        super.start();
        updateTimer();
        timer.tickDispatcher.add(timerListener);
    }

    protected void finish() {
        if (!myIsRunning) {
            Log2.error("TimerScript.finish(), unexpected call, the script instanceof not running");
        } else {
            // The timer is stopped and detached before super.finish, so no onTimer call follows
            // the finish callbacks.
            timer.stop();
            timer.tickDispatcher.remove(timerListener);
            super.finish();
        }
    }

    private EventListener timerListener = new EventListener() {
        public void onEvent(Event e) {
            onTimer(e);
        }
    };

    protected void onTimer(Event e) {
    }

    private void updateTimer() {
        boolean v = myIsPlay && myIsRunning;
        if (v)
            timer.start();
        else
            timer.stop();
    }

    public void setPlay(boolean value) {
        if (myIsPlay == value) return;
        super.setPlay(value);
        updateTimer();
    }

    public Timer getTimer() {
        return timer;
    }

}
