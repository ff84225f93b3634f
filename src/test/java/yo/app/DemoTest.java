package yo.app;

import android.content.Intent;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import rs.lib.Log2;
import rs.lib.time.DateUtils;
import rs.lib.time.Moment;
import yo.app.activity.MainActivity;
import yo.lib.model.location.Location;
import yo.lib.model.weather.WeatherUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The demo: with the developer switch that starts it, the main screen plays the demo sequence as
 * soon as it is ready: the date goes to the demo morning with the demo's weather, and the time
 * runs fast through the next days until the sequence ends, with weather to its end.
 */
@RunWith(RobolectricTestRunner.class)
public class DemoTest {
    @BeforeClass
    public static void startServer() throws Exception {
        MainScreen.startServer();
    }

    @After
    public void restore() {
        // These switches are static and outlive the test. Resetting them keeps later tests in the
        // same JVM off the demo and off a fixed date.
        Log2.autoStartScene = false;
        DateUtils.setOverrideDate(null);
    }

    @Test
    public void demoSequencePlaysThroughTheNextDay() throws Exception {
        // The switch is set before the screen opens, because the demo starts as soon as the screen
        // is ready.
        Log2.autoStartScene = true;
        MainScreen screen = MainScreen.open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        MainScreen.waitFor("the demo starts", () -> screen.app.getDemoController().isStarted());
        Location location = screen.app.getModel().getLocation();
        // The demo weather is recognised by its values: temperature 16 and humidity 70%.
        MainScreen.waitFor("the demo weather shows", () -> location.weather.current.weather.temperature.getValue() == 16);
        assertEquals("Humidity 70%", WeatherUtil.formatHumidity(location.weather.current.weather));
        assertEquals("the demo morning", 117, DateUtils.now().getYear());

        Moment moment = screen.app.getModel().getMomentModel().moment;
        MainScreen.waitFor("time runs on to the last evening of the sequence", () -> {
            Date local = moment.getLocalSnapshot();
            // getDate is the day of the month. The wait ends on an evening at 23:00 or later,
            // after the 16th.
            return local.getDate() > 16 && local.getHours() >= 23;
        });
        float temperature = screen.onGl(() -> screen.app.getModel().getMomentModel().weather.temperature.getValue());
        // NaN would mean the moment has no weather left.
        assertFalse("the demo shows weather to its end", Float.isNaN(temperature));
    }
}
