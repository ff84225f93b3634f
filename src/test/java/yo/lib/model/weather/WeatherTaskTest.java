/*
 * Checks the weather task path for one location: a WeatherTask for a current or forecast request
 * downloads from the server, its JSON is parsed, kept in the shared WeatherCache, written to the
 * database and announced to listeners. The load helper starts a task and pumps until it finishes;
 * readFromDatabase reads the stored entity on a separate thread and joins it. Later tests move
 * DateUtils' override clock to force expiry and use the id gn:1 to get a server error. The
 * override date is cleared before and after each test so each starts from the real clock.
 */
package yo.lib.model.weather;

import android.app.Application;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import rs.lib.task.TaskEvent;
import rs.lib.time.DateUtils;
import yo.lib.model.ModelTestSupport;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.cache.WeatherCacheEntity;
import yo.lib.model.weather.cache.WeatherDatabaseHolder;
import yo.lib.model.weather.model.Weather;
import yo.server.WeatherServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WeatherTaskTest {
    private static final String LONDON = "gn:2643743";

    @Before
    public void setUp() throws Exception {
        ModelTestSupport.setUp();
        DateUtils.setOverrideDate(null);
    }

    @After
    public void tearDown() {
        ModelTestSupport.settle();
        DateUtils.setOverrideDate(null);
    }

    @Test
    public void weatherIsDownloadedParsedCachedStoredAndHandedOn() throws Exception {
        LocationInfo info = ModelTestSupport.loadLocationInfo(LONDON);
        WeatherCache cache = WeatherManager.geti().getCache();
        List<String> changes = new ArrayList<>();
        // Collects request ids from cache change events; registered before any task starts so no
        // event is missed.
        cache.onWeatherChange.add(e -> changes.add(((WeatherCache.WeatherChangeEvent)e).requestId));
        List<WeatherTask> finished = new ArrayList<>();
        // Collects every task the manager reports finished, to show both tasks were handed on.
        WeatherManager.geti().onWeatherTaskFinish.add(e -> finished.add((WeatherTask)((TaskEvent)e).getTask()));

        // Current is loaded before forecast, and each load blocks until its task finishes.
        WeatherTask current = load(new WeatherRequest(LONDON, WeatherRequest.CURRENT));
        WeatherTask forecast = load(new WeatherRequest(LONDON, WeatherRequest.FORECAST));

        // handed on: to the manager's listeners and to the cache's listeners
        assertTrue(finished.contains(current) && finished.contains(forecast));
        assertTrue(changes.contains("current") && changes.contains("forecast"));

        // parsed: current weather as the server computed it for the observation time
        WeatherCacheEntity entity = cache.getEntity(LONDON, "current", null, false);
        JSONObject json = entity.getJson();
        Weather weather = new Weather();
        // reflectJson then apply turns the raw cached JSON into a Weather whose have flag and
        // values can be read.
        weather.reflectJson(json);
        weather.apply();
        assertTrue(weather.have);
        // The expected temperature is computed for the observation time found in the JSON.
        long observed = Instant.parse(json.getJSONObject("updateTime").getString("value")).toEpochMilli();
        assertEquals(WeatherServer.temperature(WeatherServer.findById(LONDON), observed), weather.temperature.getValue(), 0.01);
        assertEquals("metar", weather.providerId);
        assertFalse(entity.isExpired());
        // the provider and station the server chose are kept in the location's server info
        assertEquals("metar", info.getServerInfo().getCurrentProviderId());
        assertEquals("EGLL", info.getServerInfo().getStationInfo().getId());
        assertEquals("yrno", info.getServerInfo().getForecastProviderId());

        // forecast: hour by hour first, every point parsed
        JSONArray intervals = cache.getEntity(LONDON, "forecast", null, false).getJson().getJSONObject("intervals").getJSONArray("interval");
        // The forecast is stored as 88 intervals; the point at index 1 is parsed on its own and
        // compared with the server temperature for its start time.
        assertEquals(88, intervals.length());
        Weather point = new Weather();
        point.reflectJson(intervals.getJSONObject(1));
        long start = Instant.parse(intervals.getJSONObject(1).getString("start")).toEpochMilli();
        assertEquals(WeatherServer.temperature(WeatherServer.findById(LONDON), start), point.temperature.getValue(), 0.01);

        // cached in the database, read on a worker thread as the task does
        ModelTestSupport.runUntil(() -> readFromDatabase("current") != null && readFromDatabase("forecast") != null);
        assertEquals(json.toString(), readFromDatabase("current").getJson().toString());

        // a second request is answered from the cache, without a download
        WeatherTask again = load(new WeatherRequest(LONDON, WeatherRequest.CURRENT));
        // A null load task means the cached entry answered the request and no download was
        // started.
        assertNull(again.getLoadTask());
    }

    @Test
    public void expiredWeatherIsDownloadedAgain() throws Exception {
        ModelTestSupport.loadLocationInfo(LONDON);
        load(new WeatherRequest(LONDON, WeatherRequest.CURRENT));
        WeatherCacheEntity entity = WeatherManager.geti().getCache().getEntity(LONDON, "current", null, false);
        String firstDownload = entity.getSuccessfulDownloadTime();
        assertFalse(WeatherManager.geti().getCache().isExpired(LONDON, "current", null));

        // the server's max age plus a little has passed
        DateUtils.setOverrideDate(DateUtils.addHours(DateUtils.now(), 1));
        assertTrue(WeatherManager.geti().getCache().isExpired(LONDON, "current", null));
        WeatherTask update = load(new WeatherRequest(LONDON, WeatherRequest.CURRENT));
        assertNotNull(update.getLoadTask());
        // The same entity object is updated in place, not replaced, so the reference taken before
        // the update sees the new download time.
        assertSame(entity, WeatherManager.geti().getCache().getEntity(LONDON, "current", null, false));
        assertFalse(firstDownload.equals(entity.getSuccessfulDownloadTime()));
        assertFalse(entity.isExpired());
        // The database copy is written later; the wait ends when its download time matches the one
        // in memory.
        ModelTestSupport.runUntil(() -> entity.getSuccessfulDownloadTime().equals(readFromDatabase("current").getSuccessfulDownloadTime()));
    }

    @Test
    public void serverErrorEndsTheTaskAndIsKeptInTheCache() throws Exception {
        // The server answers this location id with an error, which ends the task with error id
        // error.
        WeatherTask task = load(new WeatherRequest("gn:1", WeatherRequest.CURRENT));
        assertEquals("error", task.getError().getId());
        WeatherCacheEntity entity = WeatherManager.geti().getCache().getEntity("gn:1", "current", null, false);
        assertNotNull(entity.getError());
        // On error the entity keeps the error but no JSON and counts as expired.
        assertNull(entity.getJson());
        assertTrue(entity.isExpired());
        ModelTestSupport.runUntil(() -> readFromDatabase("gn:1", "current") != null);
        assertEquals("error", readFromDatabase("gn:1", "current").getError().getId());
    }

    /**
     * Starts the task and pumps until it finishes; the task is returned finished whether or not it
     * ended with an error.
     */
    private static WeatherTask load(WeatherRequest request) {
        WeatherTask task = new WeatherTask(request);
        task.start();
        ModelTestSupport.runUntil(task::isFinished);
        return task;
    }

    private static WeatherCacheEntity readFromDatabase(String requestId) {
        return readFromDatabase(LONDON, requestId);
    }

    /**
     * The database read runs on its own thread and is joined before returning; the one-element
     * array carries the result out of the lambda, and an interrupt while joining is rethrown
     * unchecked.
     */
    private static WeatherCacheEntity readFromDatabase(String locationId, String requestId) {
        WeatherCacheEntity[] out = new WeatherCacheEntity[1];
        Thread t = new Thread(() -> out[0] = WeatherDatabaseHolder.geti().getEntity(locationId, requestId, ""));
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        return out[0];
    }
}
