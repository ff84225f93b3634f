// Stand-in for the deskclock alarm engine (served by no registry): which activity a firing alarm opens,
// under the name the app calls.
package com.android.deskclock.alarms;

public final class b {
    private static Class<?> activityClass;

    private b() {
    }

    public static void a(Class<?> value) {
        activityClass = value;
    }

    public static Class<?> getActivityClass() {
        return activityClass;
    }
}
