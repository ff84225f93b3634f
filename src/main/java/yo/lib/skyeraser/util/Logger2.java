/*
 * Optional verbose and error logging under one fixed tag, with the caller's tag added as a prefix.
 */
package yo.lib.skyeraser.util;

import android.util.Log;

import java.util.Locale;

public class Logger2 {
    /**
     * This is off by default, so nothing is logged until a caller sets the public flag.
     */
    public static boolean enabled = false;

    public static void logVerbose(String tag, String format, Object...args) {
        if (!enabled) return;
        // The message is formatted with Locale.US so that numbers such as floats always use a dot
        // as the decimal separator.
        Log.v("SkyEraser", String.format("[%s]: ", tag) + String.format(Locale.US, format, args));
    }

    public static void logError(String tag, String format, Object... args) {
        if (!enabled) return;
        Log.e("SkyEraser", String.format("[%s]: ", tag) + String.format(Locale.US, format, args));
    }
}
