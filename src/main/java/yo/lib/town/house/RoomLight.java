package yo.lib.town.house;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.Signal;
import rs.lib.time.DateUtils;
import rs.lib.time.TimerEvent;

/**
 * Drives one room's light from house luminance, sleep hours, an optional random 'visited' cycle
 * and an optional explicit selection; onSwitch fires whenever the on state may have changed.
 */
public class RoomLight {
    /**
     * Upper bound for luminanceDark; an explicit selection only takes effect while house luminance
     * is at or below this value.
     */
    public static final float MAX_DARK_LUMINANCE = 0.7f;

    public Signal onSwitch = new Signal();
    public boolean on = false;
    public boolean debugOn = false;
    public float luminanceDark = 0.5f;
    public boolean noSleep = false;

    private Room myRoom;
    private boolean myDark;
    private boolean mySleep;
    private boolean myVisited = true;
    /**
     * NaN until setVisitedStyle is called, so NaN < 1 is false and the visited timer never runs
     * before that.
     */
    private float myVisitedChance = Float.NaN;

    private long myVisitedMaxPeriodMs = -1;
    private long myVisitedSwitchMs = -1;
    private TimerEvent myVisitedSwitchEvent = null;
    
    private boolean mySelected = false;
    private boolean myIsSelectionSet = false;
    public float time;
    public float timeSleep;
    public float timeWake;

    public RoomLight(Room room) {
        myRoom = room;
    }

    public void update() {
        boolean on = false;
        if(time < 0 || time > 24 || Float.isNaN(time)) {
            Log2.error("RoomLight.update(), time is out of range, value=" + time);
        }
        if(timeSleep < 0 || timeSleep > 24) {
            Log2.error("RoomLight.update(), timeSleep is out of range, value=" + timeSleep);
        }
        if(timeWake < 0 || timeWake > 24) {
            Log2.error("RoomLight.update(), timeWake is out of range, value=" + timeWake);
        }
        float light = myRoom.getHouse().getLuminance();
        myDark = light < luminanceDark;
        // Missing wake or sleep hours count as sleeping, so the light stays off unless debugOn or
        // a selection overrides it.
        mySleep = Float.isNaN(timeWake) || Float.isNaN(timeSleep) || !noSleep && DateUtils.isBetweenHours(time, timeSleep, timeWake);
        // debugOn forces the light on regardless of darkness, sleep or visiting.
        if(myDark && !mySleep && myVisited || debugOn) on = true;
        // A selection, once set, overrides the computed state whenever it is dark enough, and
        // dispatches even if nothing changed.
        if (myIsSelectionSet && light <= MAX_DARK_LUMINANCE) {
            on = mySelected;
            onSwitch.dispatch((Event)null);
        }

        if(this.on != on) {
            this.on = on;
            onSwitch.dispatch((Event)null);
        }
        // Runs after the state is computed because the timer depends on the fresh myDark and
        // mySleep values.
        updateVisitedTimer();
    }

    /**
     * Room starts in 'visited' state, which means light will be on when it is dark and user is not sleeping.
     * Then it switches between two states: 'visited' and 'not visited'.
     * This method defines, which part of visiting time total is in visited state.
     * Time for each state is randomised at the end of previous state, so switch timings are impossible to predict.
     * @param chance Number between 0 and 1, defines which part of visiting time period is in 'visited' state.
     * @param period Maximum period of time which we will wait before next switch between 'visited' and 'not visited'.
     */
    public void setVisitedStyle(float chance, long period) {
        if(chance < 0 || chance > 1) {
            Log2.error("chance is out of bounds, value=" + chance);
        }
        myVisitedChance = chance;
        myVisitedMaxPeriodMs = period;
        myVisited = Math.random() < myVisitedChance;
        randomiseNextVisitedSwitch();
        updateVisitedTimer();
    }

    private void randomiseNextVisitedSwitch() {
        // The wait is uniform in [0, period * share of the current state); e.g. period 60000 ms,
        // chance 0.25, not visited gives up to 45000 ms.
        myVisitedSwitchMs = (long) (myVisitedMaxPeriodMs * (myVisited ? myVisitedChance : (1 - myVisitedChance)) * Math.random());
    }

    private void updateVisitedTimer() {
        boolean isAnimated = isVisitedSwitching();
        // Acts only when the desired timer state differs from whether a timer is pending.
        if((myVisitedSwitchEvent != null) != isAnimated) {
            if(isAnimated) {
                scheduleNextVisitedSwitch();
            } else {
                myRoom.getHouse().getTicker().getTimerQueue().remove(myVisitedSwitchEvent);
            }
        }
    }

    private void scheduleNextVisitedSwitch() {
        if(myVisitedSwitchEvent == null) {
            myVisitedSwitchEvent = myRoom.getHouse().getTicker().getTimerQueue().add(new TimerEvent(myVisitedSwitchMs) {
                @Override
                public void run(boolean isCancelled) {
                    // Cleared first so the next update can schedule a fresh event; the visited
                    // flag flips even when cancelled.
                    myVisitedSwitchEvent = null;
                    myVisited = !myVisited;
                    if(isCancelled || myRoom.isDisposed()) return;
                    randomiseNextVisitedSwitch();
                    // update() recomputes the light and reschedules through updateVisitedTimer.
                    update();
                }
            });
        }
    }

    private boolean isVisitedSwitching() {
        // Switching is needed only while it is dark, not sleeping and visiting is not certain.
        return myDark && !mySleep && myVisitedChance < 1;
    }

    public void setSelected(boolean value) {
        // Once set, the selection flag is never cleared here, so later updates keep honouring
        // mySelected.
        myIsSelectionSet = true;
        mySelected = value;
        update();
    }

    public boolean isDark() {
        return myDark;
    }
}
