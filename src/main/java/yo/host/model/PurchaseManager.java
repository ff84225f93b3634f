package yo.host.model;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;

/**
 * Tells which features the user has. The free edition is limited (a short forecast, the demo
 * landscapes) unless the store reports the "unlimited" purchase; the unlimited edition is never
 * limited.
 */
public class PurchaseManager {
    public static final int FREE_FORECAST_DAYS = 3;
    private static final String[] FREE_LANDSCAPE_IDS = new String[] {"com.yowindow.village"};
    public Signal onChange = new Signal();
    /** The same signal as onChange. */
    public Signal changeSignal = onChange;
    private boolean observing;

    /**
     * Every store change is passed on, even one that leaves isLimited unchanged, for example in
     * the unlimited edition.
     */
    private EventListener storeListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            onChange.dispatch(null);
        }
    };

    /**
     * Subscribes to the store only once; repeated calls are ignored.
     */
    public void startObservingChanges() {
        if (observing) return;
        observing = true;
        Store.onChange.add(storeListener);
    }

    public boolean isLimited() {
        return HostModel.isFreeEdition() && !Store.isUnlimitedPurchased();
    }

    public boolean isUnlimited() {
        return !isLimited();
    }

    public boolean isFree() {
        return isLimited();
    }

    public boolean isFreeVersion() {
        return isLimited();
    }

    public boolean isLocked() {
        return isLimited();
    }

    /**
     * Never a demo when not limited. When limited, every id except the free landscape ids is a
     * demo, null included.
     */
    public boolean isDemoLandscape(String landscapeId) {
        if (!isLimited()) return false;
        for (String id : FREE_LANDSCAPE_IDS) {
            if (id.equals(landscapeId)) return false;
        }
        return true;
    }

    /**
     * The forecast days left to a limited user.
     */
    public int getRemainingCount() {
        return FREE_FORECAST_DAYS;
    }

    /**
     * -1 when the forecast is not limited.
     */
    public int getForecastDaysLimit() {
        // A limited user gets getRemainingCount(), which is always FREE_FORECAST_DAYS (3).
        return isLimited() ? getRemainingCount() : -1;
    }

    /**
     * Stand-in for the app store's billing service, which can't be reached here: it answers that
     * nothing was purchased. Only a test's own call to setUnlimitedPurchased() answers otherwise.
     */
    public static class Store {
        /**
         * Static: every PurchaseManager shares this one purchase state and signal.
         */
        public static final Signal onChange = new Signal();
        private static boolean unlimitedPurchased = false;

        public static boolean isUnlimitedPurchased() {
            return unlimitedPurchased;
        }

        public static void setUnlimitedPurchased(boolean value) {
            // Setting the same value again fires no onChange.
            if (unlimitedPurchased == value) return;
            unlimitedPurchased = value;
            onChange.dispatch(null);
        }
    }
}
