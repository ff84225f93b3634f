/*
 * Formats messages with String.format in Locale.US and passes them to android.util.Log only while
 * sIsEnabled is true, so disabled calls skip formatting too.
 */
package yo.lib.radar.utils;

import android.util.Log;

import java.util.Locale;

/**
 * Logging wrapper.
 */
public class Logger {

    /**
     * False by default, so nothing is logged until a caller sets it.
     */
    public static boolean sIsEnabled = false;

    public static void v(String tag, String message, Object... args) {
        if (sIsEnabled) {
            Log.v(tag, String.format(Locale.US, message, args));
        }
    }

    public static void e(String tag, String message, Object... args) {
        if (sIsEnabled) {
            Log.e(tag, String.format(Locale.US, message, args));
        }
    }

    public static void e(String tag, String message, Throwable e, Object... args) {
        if (sIsEnabled) {
            Log.e(tag, String.format(Locale.US, message, args), e);
        }
    }
}
