/*
 * Dispatches changeSignal when the local calendar day of a Moment changes, as counted by
 * DateUtils.daysSinceEpoch. It checks on every change of the moment and, while the moment is live,
 * on a timer set just past the next day boundary. The constructor adds a listener to the moment,
 * so the moment must not be null. lastPart starts at 0, so the first update dispatches unless the
 * day count is 0.
 */
package rs.lib.time;

import java.util.Date;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.util.Timer;

public class MomentWatcher {

    private Moment moment;
    private Timer timer;
    private int lastPart;

    public Signal changeSignal;

    public MomentWatcher(Moment moment) {
        changeSignal = new Signal();
        this.moment = moment;
        moment.changeSignal.add(momentListener);
        timer = new Timer(1000);
        timer.tickDispatcher.add(timerListener);
        update();
    }

    public void stop() {
        moment.changeSignal.remove(momentListener);
        timer.tickDispatcher.remove(timerListener);
        timer.stop();
    }

    private EventListener momentListener = new EventListener() {
        public void onEvent(Event e) {
            update();
        }
    };
    private EventListener timerListener = new EventListener() {
        public void onEvent(Event e) {
            update();
        }
    };

    private void update() {
        Date currentTime = moment.getEffectiveLocal();
        scheduleNext(currentTime);

        int part = DateUtils.daysSinceEpoch(currentTime);
        if (lastPart != part) {
            lastPart = part;
            changeSignal.dispatch(null);
        }
    }

    private void scheduleNext(Date dayDate) {
        // The timer is stopped first, so a fixed moment leaves no tick waiting.
        timer.stop();
        boolean ok = true;
        if (ok && !moment.isLive()) ok = false;
        if (!ok) return;

        long delay = computeDelay(dayDate);
        timer.setDelay(delay);
        timer.start();
    }

    private long computeDelay(Date dayDate) {
        // The timer is set to fire one second after toLocalMillis(dayDate) plus one day.
        long endTime = DateUtils.toLocalMillis(dayDate) + 24*60*60*1000 + 1000;
        return endTime - dayDate.getTime();
    }

}
