/*
 * Checks, under Robolectric, that a Location given an id gets its current weather and forecast
 * through the weather manager's cache, and that current weather expires and is downloaded again.
 * Each test loads the server location info first, then sets the id and waits with
 * ModelTestSupport.runUntil until the weather parts report data. Expected values come from
 * WeatherServer, which computes a temperature for a place and time. DateUtils' override date is
 * the clock the cache reads; tearDown resets it to null so a moved clock does not carry into
 * another test.
 */
package yo.lib.model.location.weather;

import android.app.Application;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.os.Looper;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import rs.lib.event.ValueEvent;
import rs.lib.time.DateUtils;
import yo.lib.model.ModelTestSupport;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoLoadTask;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.cache.EntityTypeConverter;
import yo.lib.model.weather.cache.WeatherCacheEntity;
import yo.server.WeatherServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocationWeatherTest {
    private static final String BERLIN = "gn:2950159";
    private static final String LOS_ANGELES = "gn:5368361";

    @Before
    public void setUp() throws Exception {
        ModelTestSupport.setUp();
    }

    @After
    public void tearDown() {
        ModelTestSupport.settle();
        DateUtils.setOverrideDate(null);
    }

    @Test
    public void weatherOfTheLocationIsLoadedAndHandedOn() throws Exception {
        LocationManager manager = new LocationManager(RuntimeEnvironment.getApplication());
        ServerLocationInfoLoadTask info = new ServerLocationInfoLoadTask(new ServerLocationInfoRequest(BERLIN), manager);
        info.start();
        ModelTestSupport.runUntil(info::isFinished);

        Location location = new Location(manager, "test");
        List<LocationDelta> deltas = new ArrayList<>();
        // Records every LocationDelta sent on change; it is registered before setId so no delta
        // sent while the id is applied is missed.
        location.onChange.add(e -> deltas.add((LocationDelta)((ValueEvent)e).value));
        location.setId(BERLIN);
        CurrentWeather current = location.weather.current;
        ForecastWeather forecast = location.weather.forecast;
        ModelTestSupport.runUntil(() -> current.have() && forecast.have());
        assertTrue(deltas.stream().anyMatch(d -> d.weather != null));

        // The cached JSON holds the observation time the server stamped on the data, and the
        // expected temperature is computed for that time, not for now.
        JSONObject json = WeatherManager.geti().getCache().getEntity(BERLIN, "current", null, false).getJson();
        long observed = Instant.parse(json.getJSONObject("updateTime").getString("value")).toEpochMilli();
        WeatherServer.Place berlin = WeatherServer.findById(BERLIN);
        // A tolerance of 0.01 absorbs float rounding between the server's value and the parsed
        // one.
        assertEquals(WeatherServer.temperature(berlin, observed), current.getWeather().temperature.getValue(), 0.01);
        assertEquals("metar", current.getLastResponseProviderId());
        assertFalse(current.isExpired());

        // the forecast covers now, hour by hour, and temperatures between points are interpolated
        WeatherPoint point = forecast.findForecastPointForGmt(DateUtils.now());
        assertNotNull(point);
        WeatherPoint next = point.getNext();
        float t0 = point.getWeather().temperature.getValue();
        float t1 = next.getWeather().temperature.getValue();
        Date middle = new Date((point.getStart().getTime() + point.getEnd().getTime()) / 2);
        // At the midpoint of a point's span the interpolated temperature must be the mean of both
        // ends, e.g. 10 and 12 give 11.
        assertEquals((t0 + t1) / 2, forecast.findTemperatureForGmt(middle), 0.01);
        // Each forecast point spans exactly one hour, 3,600,000 ms.
        assertEquals(3600000L, point.getEnd().getTime() - point.getStart().getTime());
        assertFalse(forecast.isExpired());
        location.dispose();
    }

    @Test
    public void weatherExpiresAndIsUpdated() throws Exception {
        LocationManager manager = new LocationManager(RuntimeEnvironment.getApplication());
        ServerLocationInfoLoadTask info = new ServerLocationInfoLoadTask(new ServerLocationInfoRequest(LOS_ANGELES), manager);
        info.start();
        ModelTestSupport.runUntil(info::isFinished);
        Location location = new Location(manager, "test");
        location.setId(LOS_ANGELES);
        CurrentWeather current = location.weather.current;
        ModelTestSupport.runUntil(current::have);
        assertFalse(current.isExpired());

        // three hours without news leave the current weather expired
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3 * 60 + 1));
        assertTrue(current.isExpired());

        // once the cache entry is due, the updater downloads again and the weather is fresh
        WeatherCacheEntity entity = WeatherManager.geti().getCache().getEntity(LOS_ANGELES, "current", null, false);
        // One second past the entity's next update time, so the entry is due when the clock is
        // overridden to it.
        Date due = new Date(entity.getNextUpdateTime().getTime() + 1000);
        DateUtils.setOverrideDate(due);
        // Download time before the update, kept so the wait below can tell a new download from the
        // old one.
        String before = entity.getSuccessfulDownloadTime();
        // Auto update lets the updater act on the due entry; it is switched off again before the
        // location is disposed.
        current.setAutoUpdate(true);
        // the moved clock alone may leave the old weather young enough; wait for the download
        ModelTestSupport.runUntil(() -> !current.isExpired() && !before.equals(entity.getSuccessfulDownloadTime()));
        // The stored download time equals the overridden clock, showing the new download happened
        // under the moved time.
        assertEquals(EntityTypeConverter.downloadTimeToString(due), entity.getSuccessfulDownloadTime());
        current.setAutoUpdate(false);
        location.dispose();
    }
}
