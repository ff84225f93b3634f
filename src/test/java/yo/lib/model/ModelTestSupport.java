package yo.lib.model;

import android.app.Application;
import android.os.Looper;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import rs.lib.AppContext;
import rs.lib.json.JsonLoadTask;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.cache.WeatherDatabaseHolder;
import yo.server.WeatherServer;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the server replacement and what the app sets up before the model runs */
public final class ModelTestSupport {
    /**
     * One server serves the whole test run. It is started on the first setUp with port 0, so the
     * system picks a free port, and later calls reuse it.
     */
    private static WeatherServer ourServer;

    public static WeatherServer setUp() throws IOException {
        if (ourServer == null) ourServer = WeatherServer.start("127.0.0.1", 0);
        // YoServer reads this property to reach the local server. It is set on every call, because
        // each test gets a new application.
        System.setProperty(YoServer.SERVER_URL_PROPERTY, ourServer.getUrl());
        Application app = RuntimeEnvironment.getApplication();
        AppContext.initialize(app);
        WeatherDatabaseHolder.init(app);
        // YoServer is created only once and reused by later tests.
        if (YoServer.geti() == null) YoServer.instantiate(null);
        // a flush that an earlier test left queued was dropped with that test's looper
        AppContext.geti().mainThreadController.getDeferrer().schedule();
        return ourServer;
    }

    /** Lets background work (database writes) finish and report back before the test ends */
    public static void settle() {
        // Each of the 30 rounds idles the main looper for 10 ms and then sleeps 10 ms of real time
        // for background threads, about 300 ms in all.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs the main looper, with the clock moving on, until the condition holds */
    public static void runUntil(BooleanSupplier condition) {
        // The limit is 15 seconds of wall-clock time. Past that, the test fails instead of
        // hanging.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Loads the location info from the server the way the location screens do, and keeps it in the collection */
    public static LocationInfo loadLocationInfo(String id) throws org.json.JSONException {
        // The server answer keeps the location under "l". optJSONObject gives null if that key is
        // absent.
        JsonLoadTask task = new JsonLoadTask(YoServer.geti().getServerScriptUrl() + "?request=world&id=" + id + "&version=2");
        task.start();
        runUntil(task::isFinished);
        assertNull(task.getError());
        JSONObject l = task.getJson().optJSONObject("l");
        return LocationInfoCollection.geti().readServerInfoFromJson(l);
    }
}
