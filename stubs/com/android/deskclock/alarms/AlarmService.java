// Stand-in for the deskclock alarm engine (served by no registry): tells whether an alarm is ringing now.
package com.android.deskclock.alarms;

public final class AlarmService {
    static int activeState = 0;

    private AlarmService() {
    }

    /** The state of the ringing alarm instance (AlarmInstance.FIRED_STATE), 0 when none rings. */
    public static int getActiveState() {
        return activeState;
    }
}
