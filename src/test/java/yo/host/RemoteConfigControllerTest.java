/*
 * Adds a listener to the remote config controller's change signal, then idles the main looper so
 * the start-up fetch completes. It then checks that the change was announced, the fetch time
 * stored in AppSettings and internet access left unlocked. The defaults must be in force: zero
 * discount, landscape menu item shown and empty overflow text.
 */
package yo.host;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.host.model.options.AppSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Remote config at start: the defaults apply, the first fetch is stamped and announced.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigControllerTest {
    @Test
    public void startFetchesAndAppliesTheDefaults() {
        Host host = (Host) RuntimeEnvironment.getApplication();
        RemoteConfigController config = host.getRemoteConfigController();
        // A one-element array lets the anonymous listener set a flag the test can read, since
        // captured locals must be effectively final.
        final boolean[] changed = new boolean[1];
        config.configChangedSignal.add(new EventListener() {
            @Override
            public void onEvent(Event e) {
                changed[0] = true;
            }
        });
        // The listener is in place before idling, so a signal dispatched by the posted fetch is
        // not missed.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(changed[0]);
        assertNotNull(AppSettings.getRemoteConfigLastFetchTimestamp());
        assertFalse(config.isInternetAccessLocked());
        assertEquals(0, config.getLong("discount_percent"));
        assertTrue(config.getBoolean("show_landscape_menu_item"));
        assertEquals("", config.getString("overflow_notification_text"));
    }
}
