/*
 * Tracks which of a list of states, each keyed by the local hour it begins at, covers the current
 * local hour of a Moment, and dispatches a copy of that state on changeSignal when it changes. The
 * states are sorted by hour, and findStateIndex walks from the last position it found. The
 * moment's changes trigger a check, and while the moment is live a timer is set to fire at the
 * next state's hour. stop() detaches from both the timer and the moment.
 */
package rs.lib.time;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.util.Timer;

public class LocalTimeMonitor {

    private Moment moment;
    private Timer timer;
    private List<LocalTimeMonitorEvent> states;
    /**
     * Starts at 0; an event is dispatched only when the found index differs from it.
     */
    private int currentIndex;
    public Signal changeSignal;
    /**
     * A cursor kept between searches so each walk starts near the last answer; setStates resets it
     * to 0.
     */
    private int scanIndex;
    private String name;

    public LocalTimeMonitor() {
        this(null);
    }

    /**
     * The moment may be null; checkState then does nothing until setMoment supplies one.
     */
    public LocalTimeMonitor(Moment moment) {
        scanIndex = 0;
        if (moment != null) {
            this.moment = moment;
            moment.changeSignal.add(momentListener);
        }
        timer = new Timer(1000);
        timer.tickDispatcher.add(timerListener);
        states = new ArrayList<LocalTimeMonitorEvent>();
        updateTimer();
        changeSignal = new Signal();
    }

    public void stop() {
        timer.stop();
        timer.tickDispatcher.remove(timerListener);
        if (moment != null) moment.changeSignal.remove(momentListener);
    }

    private EventListener momentListener = new EventListener() {
        public void onEvent(Event e) {
            checkState();
            updateTimer();
        }
    };
    private EventListener timerListener = new EventListener() {
        public void onEvent(Event e) {
            checkState();
        }
    };

    private void checkState() {
        if (moment == null || states.size() == 0) return;
        if (moment.isLive()) {
            // A live moment resets the timer from the current index as it stands before this check
            // moves it.
            updateTimer();
        }

        int index = findStateIndex();
        if (currentIndex != index) {
            currentIndex = index;
            LocalTimeMonitorEvent source = states.get(currentIndex);
            // Listeners get a new event object rather than the stored entry.
            LocalTimeMonitorEvent target = new LocalTimeMonitorEvent(source.realHour, source.state);
            changeSignal.dispatch(target);
        }
    }
	
	// Walks from the last found index to the state whose hour range holds the current local hour
	private int findStateIndex() {
		float v = moment.getLocalRealHour();
        int size = states.size();
        int countDown = 1000;
		for (;;) {
			// Example with states at 6 and 18: hour 20 from cursor 0 moves to 1, which is the last
			// index, so 1 is returned; hour 3 is below 6 at index 0, so the last index is returned
			// and the evening state covers the early hours. The walk stops after 1000 steps, logs
			// and returns 0.
			if (v >= states.get(scanIndex).realHour) {
				if (scanIndex == size-1) {
                    return scanIndex;
                }
				scanIndex++;
				if (v < states.get(scanIndex).realHour) {
					scanIndex--;
                    return scanIndex;
				} else {
					if (--countDown == 0) {
                        Log2.error("Infinite loop in LocalTimeMonitor");
                        return 0;
                    }
					continue;
				}
			} else {
				if (scanIndex == 0) {
                    return size-1;
                }
				scanIndex--;
				if (--countDown == 0) {
                    Log2.error("Infinite loop in LocalTimeMonitor");
                    return 0;
                }
				continue;
			}
		}
	}

    public void setStates(List<LocalTimeMonitorEvent> value) {
        // Collections.sort reorders the caller's list in place, and that same list is then kept,
        // not a copy.
        sortStates(value);
        states = value;
        scanIndex = 0;
        if (this.moment != null) checkState();
    }

    public static void sortStates(List<LocalTimeMonitorEvent> states) {
        // Sorts by realHour ascending with Float.compare; Collections.sort is stable, so equal
        // hours keep their given order.
        Collections.sort(states, new Comparator(){
            public int compare(Object o1, Object o2) {
                return compareRealHour((LocalTimeMonitorEvent) o1, (LocalTimeMonitorEvent) o2);
            }

            public int compareRealHour(LocalTimeMonitorEvent e1, LocalTimeMonitorEvent e2) {
                return Float.compare(e1.realHour, e2.realHour);
            }
        });
    }

    public void setMoment(Moment value) {
        if (value == null) {
            Log2.error("LocalTimeMonitor.setMoment(), moment is undefined");
            return;
        }
        // Switching moments moves the listener so that only the new one triggers checks.
        if (value == moment) return;
        if (moment != null) {
            moment.changeSignal.remove(momentListener);
        }
        moment = value;
        moment.changeSignal.add(momentListener);
        checkState();
        updateTimer();
    }

    private void updateTimer() {
        boolean v = true;
        if (v && (moment == null || !moment.isLive())) v = false;
        if (v && states.size() == 0) v = false;
        // The timer runs only with a live moment and at least one state; otherwise it is stopped.
        if (!v) {
            timer.stop();
            return;
        }

        long delay = computeDelayMs();
        timer.setDelay(delay);
        timer.start();
    }

    private long computeDelayMs() {
        float v = moment.getLocalRealHour();
		float dv;
		// Example: states at 6 and 18, current index 1, local hour 20.5; n is 0, 6 - 20.5 = -14.5
		// wraps to 9.5 hours, giving 34,200,000 ms. A negative result after the wrap is logged and
		// set to 0.
		int n = (currentIndex+1) % states.size();
		float hour = states.get(n).realHour;
		dv = hour - v;
		if (dv < 0) dv = dv + 24;
		long delay = (long) (dv * 60 * 60 * 1000);
		if (delay < 0) {
			Log2.error("LocalTimeMonitor.scheduleLiveTick, delay < 0, set to 1 second, name="+name);
			delay = 0;
		}
		return delay;
    }

    public LocalTimeMonitorEvent getCurrentState() {
        // Returns null when currentIndex is past the list, for example before any states are set.
        if (currentIndex == -1 || currentIndex > states.size()-1) return null;
        return states.get(currentIndex);
    }

    public String getCurrentStateName() {
        LocalTimeMonitorEvent state = getCurrentState();
        return state == null ? null : state.state;
    }

}
