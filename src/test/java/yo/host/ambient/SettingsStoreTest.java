/*
 * Checks the timed fallback of the settings store Host provides. update sets another location and
 * a moment three hours ahead and fires one change. After 61 s of looper time the moment is live
 * again while the location stays; 60 s later the location is home again. Each fallback fires its
 * own change, three in all.
 */
package yo.host.ambient;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Date;

import rs.lib.time.Moment;

import yo.host.Host;
import yo.lib.model.location.Location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The location and moment that the widgets share, as Host keeps them: a moment picked by the user
 * turns live again after a minute, another location turns back to home after two.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {
    @Test
    public void pickedMomentAndLocationRevertToLiveHome() {
        Host host = (Host) RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        SettingsStore store = host.getSettingsStore();
        int[] changes = new int[1];
        store.changedSignal.add(e -> changes[0]++);

        Moment picked = new Moment();
        // Three hours ahead of the wall clock, so the moment cannot count as live.
        picked.setGmt(new Date(System.currentTimeMillis() + 3 * 3600 * 1000L));
        store.update("gn:2988507", picked);
        assertFalse(store.getMoment().isLive());
        assertEquals(1, changes[0]);

        // idleFor advances the main looper's clock and runs the tasks due in that span, so the
        // one-minute fallback fires without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue("live again after a minute", store.getMoment().isLive());
        assertEquals("gn:2988507", store.getLocationId());

        // This brings the total to 121 s, just past the two-minute mark for the location.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("home again after two minutes", Location.ID_HOME, store.getLocationId());
        assertEquals(3, changes[0]);
    }
}
