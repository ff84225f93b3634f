// Stand-in for the deskclock alarm engine (served by no registry): its logging switch, under the name the app calls.
package com.android.deskclock;

import android.util.Log;

public final class g {
    /** When true, the engine logs each alarm it schedules and each state change. */
    public static boolean a = true;

    private g() {
    }

    public static void log(String message) {
        if (a) Log.d("AlarmClock", message);
    }
}
