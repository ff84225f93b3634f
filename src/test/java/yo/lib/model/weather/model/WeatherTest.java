/*
 * Checks how Weather reads server JSON: reflectJson takes the object and apply derives the have
 * flag and each part's values. The parse helper runs both steps and passes null through as no
 * JSON. Cases cover an error alone and beside data, and the sky, wind and visibility fields in the
 * forms the server writes them.
 */
package yo.lib.model.weather.model;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WeatherTest {

    private static Weather parse(String json) throws Exception {
        Weather weather = new Weather();
        // A null string is passed on as no JSON, which leaves the weather without data.
        weather.reflectJson(json == null ? null : new JSONObject(json));
        weather.apply();
        return weather;
    }

    @Test
    public void errorAloneMeansNoWeather() throws Exception {
        Weather weather = parse("{\"error\":{\"id\":\"noData\",\"message\":\"No data\"}}");
        assertFalse(weather.have);
        assertEquals("noData", weather.getError().getId());

        // An error beside a temperature still counts as weather, with the temperature read.
        weather = parse("{\"error\":{\"id\":\"old\",\"message\":\"Old\"},\"temperature\":{\"value\":\"3.5\"}}");
        assertTrue(weather.have);
        assertEquals(3.5f, weather.temperature.getValue(), 0);

        weather = parse(null);
        assertFalse(weather.have);
        assertFalse(weather.temperature.isProvided());
    }

    @Test
    public void skyAndWindAreReadAsTheServerWritesThem() throws Exception {
        Weather weather = parse("{\"sky\":{\"clouds\":{\"value\":\"fair\"},\"thunderstorm\":{},\"precipitation\":{\"mode\":\"rain\",\"intensity\":\"light\"}},"
            + "\"wind\":{\"speed\":{\"value\":\"4\"},\"gusts\":{\"speed\":\"9\"}},\"visibility\":{\"value\":\"unlimited\"}}");
        // a thunderstorm makes the sky overcast
        assertTrue(weather.sky.isOvercast());
        assertTrue(weather.sky.precipitation.isRain());
        assertEquals(9f, weather.wind.gustsSpeed.getValue(), 0);
        // Visibility written as unlimited resolves to a distance of 50000.
        assertEquals(50000f, weather.visibility.raw.resolveDistance(), 0);

        // Precipitation mode no means no precipitation, gusts under value rather than speed are
        // still read, the word far leaves visibility unprovided, and missing clouds give null.
        weather = parse("{\"sky\":{\"precipitation\":{\"mode\":\"no\"}},\"wind\":{\"gusts\":{\"value\":\"12\"}},\"visibility\":{\"value\":\"far\"}}");
        assertFalse(weather.sky.precipitation.have());
        assertEquals(12f, weather.wind.gustsSpeed.getValue(), 0);
        assertFalse(weather.visibility.raw.isProvided());
        assertNull(weather.sky.clouds.getValue());
    }
}
