/*
 * Checks PurchaseManager against the static edition flag and the store's purchase state. In the
 * free edition it is limited to FREE_FORECAST_DAYS and treats the town landscape, but not the
 * village, as a demo. The store reporting the unlimited purchase fires one change and lifts these
 * limits. In the unlimited edition it is not limited. Both statics are restored after each test.
 */
package yo.host.model;

import org.junit.After;
import org.junit.Test;

import rs.lib.event.Event;
import rs.lib.event.EventListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PurchaseManagerTest {
    /**
     * Captures the edition in force when the test instance is created, so tearDown can put the
     * shared static back.
     */
    private final HostModel.Edition edition = HostModel.edition;

    @After
    public void tearDown() {
        HostModel.edition = edition;
        PurchaseManager.Store.setUnlimitedPurchased(false);
    }

    @Test
    public void freeEditionIsLimitedUntilTheStoreReportsThePurchase() {
        HostModel.edition = HostModel.Edition.FREE;
        PurchaseManager manager = new PurchaseManager();
        // Started before the store report below, which the test expects to raise exactly one
        // onChange.
        manager.startObservingChanges();
        final int[] changes = new int[1];
        manager.onChange.add(new EventListener() {
            @Override
            public void onEvent(Event e) {
                changes[0]++;
            }
        });

        assertTrue(manager.isLimited());
        assertEquals(PurchaseManager.FREE_FORECAST_DAYS, manager.getForecastDaysLimit());
        assertTrue(manager.isDemoLandscape("com.yowindow.town"));
        assertFalse(manager.isDemoLandscape("com.yowindow.village"));

        PurchaseManager.Store.setUnlimitedPurchased(true);

        assertEquals(1, changes[0]);
        assertFalse(manager.isLimited());
        // -1 is what the manager returns for the forecast-days limit once the purchase is
        // reported.
        assertEquals(-1, manager.getForecastDaysLimit());
        assertFalse(manager.isDemoLandscape("com.yowindow.town"));
    }

    @Test
    public void unlimitedEditionIsNeverLimited() {
        HostModel.edition = HostModel.Edition.UNLIMITED;
        PurchaseManager manager = new PurchaseManager();
        assertFalse(manager.isLimited());
        assertFalse(manager.isDemoLandscape("com.yowindow.town"));
    }
}
