package yo.app.activity;

import android.content.Intent;
import android.os.Bundle;

import rs.lib.Log2;

import yo.host.Host;

/**
 * Handles what the app is started with beside its own launch: a tap on a Firebase notification.
 * The notification's data extras go to analytics as the "notification_open" event.
 */
public class StartupHandler {
    private MainFragment fragment;

    public StartupHandler(MainFragment fragment) {
        this.fragment = fragment;
    }

    public void handleNotificationIntent(Intent intent) {
        // After dispose nothing is logged.
        if (fragment == null) return;
        Bundle extras = intent.getExtras();
        // A new bundle, so the intent's own extras are left unchanged.
        Bundle params = new Bundle();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                // Only String extras are kept; values of other types are left out of the event.
                if (value instanceof String) params.putString(key, (String) value);
            }
        }
        Log2.log("StartupHandler.handleNotificationIntent(), extras=" + params);
        Host.getInstance().analytics.logEvent("notification_open", params);
    }

    public void dispose() {
        fragment = null;
    }
}
