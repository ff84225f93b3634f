package yo.widget.clock;

import android.appwidget.AppWidgetManager;
import android.text.format.DateFormat;
import android.widget.TextClock;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystem;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import yo.app.R;
import yo.widget.WidgetTestSupport;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The clock widget, once its provider gets Android's update, shows the time and date of home's
 * time zone in its clock views, with home's name and temperature.
 */
@RunWith(RobolectricTestRunner.class)
public class ClockWidgetTest {
    @BeforeClass
    public static void startServer() {
        WidgetTestSupport.startServer();
    }

    @Test
    public void clockWidgetShowsTimeOfLocation() {
        assertShowsTimeOfHome(WidgetTestSupport.addAndUpdate(new ClockWidgetProvider()));
    }

    static void assertShowsTimeOfHome(final int id) {
        WidgetTestSupport.assertShowsHomeAndTemperature(id);
        TextClock clock = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(id).findViewById(R.id.clock);
        TextClock date = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(id).findViewById(R.id.date);
        // The clock views take home's zone (Oxford: Europe/London) as a GMT offset at the app's time
        // (Robolectric's clock), whatever the device's zone, and show that zone's time.
        long time = ShadowSystem.currentTimeMillis();
        int minutes = TimeZone.getTimeZone("Europe/London").getOffset(time) / 60000;
        String zone = String.format(Locale.US, "GMT+%02d%02d", minutes / 60, minutes % 60);
        assertEquals(zone, clock.getTimeZone());
        assertEquals(zone, date.getTimeZone());
        SimpleDateFormat format = new SimpleDateFormat(DateFormat.is24HourFormat(RuntimeEnvironment.getApplication()) ? "H:mm" : "h:mm", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(zone));
        String now = format.format(new Date(time));
        assertEquals(now, clock.getText().toString());
    }
}
