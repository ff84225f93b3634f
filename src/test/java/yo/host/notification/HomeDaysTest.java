/*
 * Fixes the clock at 02:00 UTC on a Monday, sets home to Los Angeles and then to Moscow. Each time
 * it checks that both the notification's forecast day buttons and a forecast widget count days
 * from the date at home. In Los Angeles it is still Sunday the 13th, so the buttons start with
 * Monday. In Moscow it is already Monday the 14th, so they start with Tuesday.
 */
package yo.host.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.lib.time.DateUtils;
import yo.app.R;
import yo.app.service.OngoingNotificationService;
import yo.host.Host;
import yo.host.model.PurchaseManager;
import yo.lib.model.ModelTestSupport;
import yo.lib.model.location.LocationManager;
import yo.widget.WidgetTestSupport;
import yo.widget.forecast.ForecastWidgetProvider;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ongoing notification's day buttons (the paid forecast) and a forecast widget on home count
 * the days from today at home, also after home moves to another time zone.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeDaysTest {
    @BeforeClass
    public static void startServer() {
        WidgetTestSupport.startServer();
        // The day buttons belong to the paid forecast, so the unlimited purchase is reported
        // before any test runs.
        PurchaseManager.Store.setUnlimitedPurchased(true);
    }

    @After
    public void resetClock() {
        // Clearing the override returns DateUtils to the real clock for tests that run later in
        // the same process.
        DateUtils.setOverrideDate(null);
    }

    @Test
    public void daysFollowTheHomeTimeZone() throws Exception {
        // Sunday 13 December, 18:00 in Los Angeles: Monday 02:00 in UTC, Monday 05:00 in Moscow
        DateUtils.setOverrideDate(DateUtils.parseIsoDateTime("2026-12-14T02:00:00Z"));
        // Idling first lets Host finish starting before home is changed.
        shadowOf(Looper.getMainLooper()).idle();
        LocationManager locations = Host.geti().getHostModel().getLocationManager();
        // The new home id takes effect only through apply, after which the notification and the
        // widget are expected to follow it.
        locations.setHomeId(ModelTestSupport.loadLocationInfo("5368361").getId());
        locations.apply();
        Robolectric.buildService(OngoingNotificationService.class).create();
        int widget = WidgetTestSupport.addAndUpdate(new ForecastWidgetProvider(), 304, 151);
        assertDays(widget, "Los Angeles", "Su 13", "Mon Tue Wed");

        locations.setHomeId(ModelTestSupport.loadLocationInfo("524901").getId());
        locations.apply();
        assertDays(widget, "Moscow", "Mo 14", "Tue Wed Thu");
    }

    private static void assertDays(int widget, String home, String today, String buttons) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Both views update asynchronously after a home change, so the days are read only once the
        // widget's location name and the notification title both show the new home.
        ModelTestSupport.runUntil(() -> home.equals(WidgetTestSupport.textOf(widget, R.id.location_name))
                && shadowOf(manager).getNotification(30).extras.getCharSequence(Notification.EXTRA_TITLE).toString().endsWith(home));
        StringBuilder days = new StringBuilder();
        // Keeps the first space-separated word of each action title, e.g. a title starting "Tue"
        // gives "Tue", and joins them with single spaces for the comparison.
        for (Notification.Action action : shadowOf(manager).getNotification(30).actions) days.append(' ').append(action.title.toString().split(" ")[0]);
        assertEquals(buttons, days.toString().trim());
        // The widget shows today's date at home, e.g. "Su 13" while Los Angeles is still on
        // Sunday.
        assertEquals(today, WidgetTestSupport.textOf(widget, R.id.today_date));
    }
}
