package yo.widget.inspector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.time.DateUtils;
import yo.app.R;
import yo.widget.WidgetTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The inspector widget, once its provider gets Android's update, shows home's name and the
 * temperature of the server's current weather, with humidity and dew point that agree with it,
 * units and times in English, afternoon times with "pm" and the age of the server's observation.
 */
@RunWith(RobolectricTestRunner.class)
public class InspectorWidgetTest {
    @BeforeClass
    public static void startServer() {
        WidgetTestSupport.startServer();
    }

    @Test
    public void inspectorWidgetShowsLocationAndTemperature() {
        int id = WidgetTestSupport.addAndUpdate(new InspectorWidgetProvider());
        WidgetTestSupport.assertShowsHomeAndTemperature(id);

        String humidity = WidgetTestSupport.textOf(id, R.id.humidity);
        assertTrue(humidity, humidity.matches("Humidity ([5-9]\\d|100)%"));
        assertTrue("dew point below the temperature", number(WidgetTestSupport.textOf(id, R.id.dew_point)) <= number(WidgetTestSupport.textOf(id, R.id.temperature)));

        for (int view : new int[]{R.id.wind, R.id.pressure}) assertFalse(WidgetTestSupport.textOf(id, view).contains("id_"));
        assertEquals("1 h 30 min", DateUtils.formatDurationLocalized(1.5f));
        assertTrue(WidgetTestSupport.textOf(id, R.id.sunset).endsWith(" pm"));
        // the server observes every half hour
        long age = System.currentTimeMillis() % (30 * 60 * 1000) / 60000;
        String observed = WidgetTestSupport.textOf(id, R.id.update_time);
        assertTrue(observed, observed.equals("Observed " + age + " min ago") || observed.equals("Observed " + Math.floorMod(age - 1, 30) + " min ago"));
    }

    private static int number(String text) {
        return Integer.parseInt(text.replace('\u2212', '-').replaceAll("[^-\\d]", ""));
    }
}
