package yo.widget.forecast;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import yo.app.R;
import yo.widget.WidgetTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The forecast widget, once its provider gets Android's update, shows home's name and the days of
 * the server's forecast with their temperatures.
 */
@RunWith(RobolectricTestRunner.class)
public class ForecastWidgetTest {
    @BeforeClass
    public static void startServer() {
        WidgetTestSupport.startServer();
    }

    @Test
    public void forecastWidgetShowsLocationAndDayTemperatures() {
        final int id = WidgetTestSupport.addAndUpdate(new ForecastWidgetProvider(), 304, 151);
        WidgetTestSupport.runUntil(() -> {
            String t = WidgetTestSupport.textsOf(id, R.id.day_temperature);
            return t != null && t.matches(".*\\d.*");
        });
        assertEquals("Oxford", WidgetTestSupport.textOf(id, R.id.location_name));
        String t = WidgetTestSupport.textsOf(id, R.id.day_temperature);
        assertTrue(t, t.matches("([+\\u2212-]?\\d+° ?)+"));
        assertTrue(WidgetTestSupport.textsOf(id, R.id.day_name).length() > 0);
    }
}
