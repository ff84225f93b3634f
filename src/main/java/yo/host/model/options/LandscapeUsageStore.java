/*
 * Keeps each landscape's last-use timestamp in a separate private SharedPreferences file, under
 * the landscape id with "_use_timestamp" appended (id "abc" gives "abc_use_timestamp"); 0 is
 * returned when nothing was stored, and writes commit synchronously.
 */
package yo.host.model.options;

import android.content.Context;

import rs.lib.AppContext;

public class LandscapeUsageStore {

    private static final String LAST_USE_KEY = "_use_timestamp";
    private static final String PREF = "landscape_options";

	public static long getLastUseTimestamp(String id) {
        Context ctx = AppContext.getInstance().getContext();
        return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getLong(id + LAST_USE_KEY, 0);
	}
	
	public static void setLastUseTimestamp(String id, long timestamp) {
        Context ctx = AppContext.getInstance().getContext();
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putLong(id + LAST_USE_KEY, timestamp).commit();
    }
}
