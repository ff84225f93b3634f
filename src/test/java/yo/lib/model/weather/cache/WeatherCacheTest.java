/*
 * Checks WeatherCacheEntity expiry, the string conversions EntityTypeConverter uses for database
 * columns, and the cache's removal of old entries when it saves. Expiry is derived from the
 * successful download time and the server's max age, with a default delay when the server gives
 * none. The pruning test installs a UsedLocationIdsProvider on the shared cache, saves three
 * entries of different ages and waits until the stale one disappears.
 */
package yo.lib.model.weather.cache;

import android.app.Application;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.Date;
import java.util.Set;

import rs.lib.RsError;
import rs.lib.time.DateUtils;
import yo.lib.model.ModelTestSupport;
import yo.lib.model.weather.WeatherManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WeatherCacheTest {

    @Before
    public void setUp() throws Exception {
        ModelTestSupport.setUp();
        DateUtils.setOverrideDate(null);
    }

    @After
    public void tearDown() {
        ModelTestSupport.settle();
    }

    @Test
    public void entityExpiresAtTheServerMaxAgePlusCapOrAfterTheDefaultDelay() throws Exception {
        WeatherCacheEntity entity = new WeatherCacheEntity("gn:1", "current", null);
        // never downloaded successfully: expired
        assertTrue(entity.isExpired());

        entity.setExpireAgeSec(new JSONObject("{\"maxAge\":\"600\"}"));
        assertEquals(600, entity.getExpireAgeSec());
        // With maxAge 600, a download 664 s ago is still fresh and one 667 s ago is expired, so
        // the allowed margin beyond 600 lies between 64 and 67 seconds.
        entity.setSuccessfulDownloadTime(DateUtils.addHours(DateUtils.now(), -664 / 3600f));
        assertFalse(entity.isExpired());
        entity.setSuccessfulDownloadTime(DateUtils.addHours(DateUtils.now(), -667 / 3600f));
        assertTrue(entity.isExpired());

        // no max age from the server: 30 minutes
        entity.setExpireAgeSec(new JSONObject());
        // No maxAge gives -1, which getUpdateDelaySec maps to 1800 s; a download 0.4 hours, 24
        // minutes, ago is inside that.
        assertEquals(-1, entity.getExpireAgeSec());
        assertEquals(1800, WeatherCacheEntity.getUpdateDelaySec(-1));
        entity.setSuccessfulDownloadTime(DateUtils.addHours(DateUtils.now(), -0.4f));
        assertFalse(entity.isExpired());
    }

    @Test
    public void databaseColumnsConvertBothWays() throws Exception {
        // Round trip: errorToString then fromString keeps both id and message.
        RsError error = EntityTypeConverter.fromString(EntityTypeConverter.errorToString(new RsError("loadError", "Update error")));
        assertEquals("loadError", error.getId());
        assertEquals("Update error", error.getMessage());
        // A JSON object holding only an id gives null.
        assertNull(EntityTypeConverter.fromString("{\"id\":\"x\"}"));
        assertNull(EntityTypeConverter.jsonFromString(""));
        // Unparsable text yields an empty JSON object rather than null.
        assertEquals(0, EntityTypeConverter.jsonFromString("{broken").length());
        // a download time in the future is taken as now
        Date future = DateUtils.addHours(DateUtils.now(), 5);
        // A time five hours ahead reads back as earlier than that, being taken as now.
        assertTrue(EntityTypeConverter.downloadTimeFromString(EntityTypeConverter.downloadTimeToString(future)).getTime() < future.getTime());
    }

    @Test
    public void saveDropsWeatherOlderThanItsLimit() throws Exception {
        WeatherCache cache = WeatherManager.geti().getCache();
        // Only gn:100 is reported as in use, which makes gn:101 an unused location.
        cache.usedLocationIdsProvider = new WeatherCache.UsedLocationIdsProvider() {
            @Override
            public Set<String> provideUsedLocationIds() {
                return Collections.singleton("gn:100");
            }
        };
        JSONObject json = new JSONObject("{\"temperature\":{\"value\":\"1\"}}");
        // current weather is kept for a day, forecasts for three days
        cache.put("gn:100", "current", null, json).setSuccessfulDownloadTime(DateUtils.addHours(DateUtils.now(), -25));
        cache.put("gn:100", "forecast", null, json).setSuccessfulDownloadTime(DateUtils.addHours(DateUtils.now(), -25));
        cache.put("gn:101", "current", null, json).setSuccessfulDownloadTime(DateUtils.addHours(DateUtils.now(), -23));
        // Pruning happens after the saves, so the test waits until the old entry is gone.
        ModelTestSupport.runUntil(() -> cache.getEntity("gn:100", "current", null, false) == null);
        assertNotNull(cache.getEntity("gn:100", "forecast", null, false));
        assertNotNull(cache.getEntity("gn:101", "current", null, false));
    }
}
