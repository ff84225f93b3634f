/*
 * A frame clock: a Timer fires tickListener, which measures the ms since the previous tick and
 * dispatches tickSignal. setRunning starts and stops both the frame timer and a TimerQueue, which
 * is created on first request and follows the same running state. setPaused hands the change to
 * the ThreadController of the thread that built the ticker.
 */
package rs.lib.time;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.thread.ThreadController;
import rs.lib.thread.ThreadManager;
import rs.lib.util.Timer;

public class Ticker {

    public Signal tickSignal;
    /**
     * The tick signal under the names that the scene parts use; all are tickSignal.
     */
    public Signal onTick;
    public Signal signal;
    public Signal tickDispatcher;
    public Signal eventDispatcher;
    /**
     * Ms between the last two ticks; 0 on the very first tick, while lastTime is still -1.
     */
    public long deltaTime;
    /**
     * The ms since the previous tick under the names that the scene parts read; all equal deltaTime.
     */
    public long delta;
    public long deltaMs;
    public long timeDelta;
    public long time;
    private boolean running;

    private TimerQueue timer;
    private Timer frameTimer;
    private ThreadController threadController;

    private long lastTime;
    private long accumulated;

    public Ticker() {
        tickSignal = new Signal();
        // All names point to one Signal, so a listener added under any name hears every tick, and
        // removing it under any name removes it for all.
        onTick = signal = tickDispatcher = eventDispatcher = tickSignal;
        running = false;
        lastTime = -1;
        accumulated = 0;
        // The frame period divides by Log2.timeScale.
        frameTimer = new Timer((long) (33.333332f / Log2.timeScale));
        threadController = ThreadManager.getCurrent();
    }

    public void dispose (){
        if (frameTimer != null) {
            frameTimer.stop();
            frameTimer = null;
        }
        if (timer != null) {
            timer.dispose();
            timer = null;
        }
    }

    public void setRunning(boolean value) {
        if (running == value) return;
        running = value;
        long time = System.currentTimeMillis();

        // Only a changed value reaches this line, since an unchanged one returns early.
        frameTimer.setRunning(value);

        if (value) {
            if (!Float.isNaN(lastTime)) {
                accumulated = accumulated + time - lastTime;
            }
            frameTimer.tickDispatcher.add(tickListener);
        } else {
            frameTimer.tickDispatcher.remove(tickListener);
        }

        // lastTime is reset on both pause and resume, so the first delta after a resume is
        // measured from the resume: paused at 1000, resumed at 5000 and ticked at 5033 gives 33,
        // not 4033.
        lastTime = time;
        if (timer != null) timer.setRunning(value);
    }

    private EventListener tickListener = new EventListener() {
        public void onEvent(Event e) {
            deltaTime = 0;
            long time = System.currentTimeMillis();
            if (lastTime != -1) {
                deltaTime = time - lastTime;
            }
            lastTime = time;
            // Every alias, including time, gets the same delta before dispatch.
            delta = deltaMs = timeDelta = Ticker.this.time = deltaTime;
            tickSignal.dispatch(null);
        }
    };

    /**
     * May be called from any thread; the ticker is paused or resumed on the thread that owns it.
     */
    public void setPaused(final boolean value) {
        threadController.runNow(new Runnable() {
            public void run() {
                // After dispose the frame timer is null, so this does nothing; the flag is
                // inverted into setRunning.
                if (frameTimer != null) setRunning(!value);
            }
        });
    }

    public void setEnabled(boolean value) {
        setRunning(value);
    }

    public TimerQueue getTimerQueue() {
        return getTimer();
    }

    public TimerQueue getTimer() {
        if (timer == null) {
            timer = new TimerQueue();
            // A queue made on first request starts in the ticker's current running state, and
            // setRunning keeps it in step after that.
            timer.setRunning(running);
        }
        return timer;
    }

    public long getLastTime() {
        return lastTime;
    }
}
