/*
 * Runs TimerEvents in due order on a clock that pauses: elapsedMillis sums the time spent not
 * running, and System.currentTimeMillis() minus it is the queue's own now. Events stay sorted by
 * scheduledMillis. One Timer is armed for the head, and its tick removes the head, runs it with
 * false and arms the timer for the next event. The queue starts paused, so nothing fires before
 * setRunning(true), and removed or cleared events run with true.
 */
package rs.lib.time;

import java.util.ArrayList;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.Timer;

public class TimerQueue {

    private EventListener tickListener = new EventListener()
    {
        @Override
        public void onEvent(Event event)
        {
            // The head leaves the list before run, so a removeEvent on it from inside run only
            // logs "not found".
            TimerEvent timerEvent = events.remove(0);
            updateTimerState();
            timerEvent.run(false);
            scheduleNextEvent();
        }
    };

    /**
     * Set at construction while paused, so the first setRunning(true) counts the time since
     * construction as paused too.
     */
    private long lastSwitchMillis = -1;
    private long elapsedMillis = 0;
    private boolean running=false;

    private Timer timer = new Timer(1000);
    private ArrayList<TimerEvent> events = new ArrayList<TimerEvent>();

    public TimerQueue() {
        lastSwitchMillis = System.currentTimeMillis();
    }

    
    public void dispose()
    {
    	clearEvents();
    	setRunning(false);
    	// Later calls fail on the nulled fields, so dispose must come last.
    	timer = null;
    	events = null;
    }
    
    public void refresh() {
    	if (timer.isRunning() && events.size()!=0 && running) {
    		scheduleNextEvent();
    	}
    	updateTimerState();
    }
    
    public void setRunning(boolean value) {
    	if (running!=value) {
    		running = value;
    		
    		if (!running) {
    			lastSwitchMillis = System.currentTimeMillis();
    		}
    		else {
    			// Pausing for 3,000 ms adds 3,000 to elapsedMillis, pushing every pending event 3
    			// s later in wall time.
    			if (lastSwitchMillis!=-1)
    			elapsedMillis += (System.currentTimeMillis() - lastSwitchMillis);
    		}
    		updateTimerState();
    	}
    }
    
    private void updateTimerState() {
    	// The tick listener is attached only while the timer runs.
    	boolean start = running && events.size()!=0;
    	if (timer.isRunning()!=start) {
    		if (start) {
		       timer.tickDispatcher.add(tickListener);
    		}
    		else timer.tickDispatcher.remove(tickListener);
    		
    		timer.setRunning(start);
    		if (start) scheduleNextEvent();
    	}
    }
    
    private void scheduleNextEvent() {
        if (timer.isRunning()){
            timer.stop();

            if (running && events.size()!=0) {
                TimerEvent event = events.get(0);

                long now = System.currentTimeMillis();
                long elapsed = now - elapsedMillis;
                long time = event.scheduledMillis;

                // A head due at 10,000 on the paused clock, with now at 9,400, waits 600 ms;
                // overdue heads get 0.
                long delay = Math.max(0, time - elapsed);
                timer.setDelay(delay);

                timer.start();
            }
        }
    }
    
    public void clearEvents() {
    	int size = events.size();
    	for (int i = 0; i<size; i++) {
    	   events.get(i).run(true);
    	}
    	events = new ArrayList<TimerEvent>();
    	updateTimerState();
    	
    }

    public TimerEvent add(TimerEvent timerEvent) {
        return addEvent(timerEvent);
    }

    public void remove(TimerEvent timerEvent) {
        removeEvent(timerEvent);
    }

    public TimerEvent addEvent(TimerEvent timerEvent) {
        timerEvent.scheduledMillis = ((System.currentTimeMillis() - elapsedMillis)) + timerEvent.delay;
        int size = events.size();
        int i = 0;
        for (; i<size; i++) {
            // Strict less-than puts an event after others with the same due time, so equal delays
            // fire in the order they were added.
            if (timerEvent.scheduledMillis<events.get(i).scheduledMillis) break;
        }

        events.add(i, timerEvent);

        updateTimerState();

        // Only a new head changes the timer's delay.
        if (i==0) {
            scheduleNextEvent();
        }

        return timerEvent;
    }

    public void removeEvent(TimerEvent timerEvent) {
        int index = events.indexOf(timerEvent);
        if (index==-1) {
            Log2.error("TimerQueue.removeEvent(), event not found");
            return;
        }

        events.remove(index);
        timerEvent.run(true);

        updateTimerState();

        if (index==0) scheduleNextEvent();
    }

}
