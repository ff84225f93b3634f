/*
 * Runs queued scripts one after another, each after an optional delay counted by a Timer.
 * startNext takes the head item and either starts it at once or arms the timer, whose tick starts
 * it. The finish signal of each child leads to the next item, and the sequence finishes when the
 * queue is empty. Items are removed as they start, so a sequence runs its items once. A cancelled
 * child cancels the whole sequence, and the play state reaches both the timer and the current
 * child.
 */
package rs.lib.script;

import java.util.ArrayList;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.Timer;

public class SequenceScript extends Script {

    /**
     * Pairs a queued script with the delay to wait before starting it; 0 means start at once.
     */
    private static class SequenceItem {
        public Script script;
        public long delay;
        public SequenceItem(Script script, long delay) {
            this.script = script;
            this.delay = delay;
        }
    }

    private Script current;
    private Timer timer;
    private EventListener timerListener = new EventListener() {
        public void onEvent(Event e) {
            // The listener removes itself, so one timer tick starts the waiting item once.
            timer.tickDispatcher.remove(timerListener);
            startCurrent();
        }
    };
    private EventListener subFinishListener = new EventListener() {
        public void onEvent(Event e) {
            ScriptFinishEvent fe = (ScriptFinishEvent) e;
            Script s = fe.script;
            // The child's listener is detached and current cleared before cancel, so doCancel does
            // not cancel the child a second time.
            if (s.isCancelled()) {
                if (current != null) {
                    current.onFinishSignal.remove(subFinishListener);
                    current = null;
                }
                cancel();
            } else {
                // A normal finish moves on only while the sequence still runs.
                if (myIsRunning) startNext();
            }
        }
    };

    private ArrayList<SequenceItem> items;

    public SequenceScript() {
        items = new ArrayList<SequenceItem>();
    }

    protected void doStart() {
        startNext();
    }

    /**
     * Stopping and dropping the timer means a delayed start still waiting never fires after the
     * sequence ends.
     */
    protected void doFinish() {
        if (timer != null) {
            timer.stop();
            timer.tickDispatcher.remove(timerListener);
            timer = null;
        }
    }

    protected void doCancel() {
        if (current != null) {
            Script c = current;
            // The listener is removed before the child is cancelled, so the child's finish does
            // not come back into this sequence.
            current.onFinishSignal.remove(subFinishListener);
            current = null;
            c.cancel();
        }
    }

    protected void doPlay(boolean value) {
        if (timer != null) timer.setRunning(value);
        if (current != null) current.setPlay(value);
    }

    public void add(Script s) {
        addDelayed(s, 0);
    }

    public void addDelayed(Script s, long delay) {
        SequenceItem item = new SequenceItem(s, delay);
        items.add(item);
    }

    /**
     * Example: items A with delay 0 and B with delay 500; A starts at once, and when A finishes
     * the timer is set to 500 and B starts on its tick. An empty queue finishes the sequence, even
     * right at start.
     */
    private void startNext() {
        if (items.size() == 0) {
            finish();
            return;
        }
        SequenceItem item = items.remove(0);
        current = item.script;

        long delay = item.delay;
        if (delay == 0L) {
            startCurrent();
        } else {
            if (timer == null) {
                timer = new Timer(1000, 1);
            }
            timer.tickDispatcher.add(timerListener);
            timer.setDelay(delay);
            timer.reset();
            timer.start();
        }
    }

    private void startCurrent() {
        // The play state is copied before start so a paused sequence starts its child paused, and
        // the listener is added before start so a child that finishes inside start() is still
        // seen.
        current.setPlay(isPlay());
        current.onFinishSignal.add(subFinishListener);
        current.start();
    }

    /**
     * Counts only items not yet started.
     */
    public int getSize() {
        return items.size();
    }

}
