/*
 * Debug helpers: one stores the last landscape id in a private preferences file, and the other
 * checks, ignoring case, whether the running package is the sample app.
 */
package yo.lib.skyeraser.util;

import android.content.Context;
import android.content.SharedPreferences;

public class DebugUtils {

    public static void saveLastLandscape(Context context, String id) {
        SharedPreferences sp = context.getSharedPreferences("sky_eraser_debug_preferences", Context.MODE_PRIVATE);
        // apply queues the write asynchronously and does not report whether it failed.
        sp.edit().putString("last_landscape", id).apply();
    }

    public static boolean isSampleApp(Context context) {
        return context.getPackageName().equalsIgnoreCase("yo.skyeraser.sample");
    }

}
