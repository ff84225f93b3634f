package yo.tv;

import android.app.Application;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import yo.app.AppController;
import yo.app.R;
import yo.host.Host;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.model.Weather;
import yo.lib.stage.YoStage;
import yo.server.WeatherServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * A search from the TV system: the suggestions come from the TV suggestion provider, the picked
 * one goes to the activity that the manifest makes searchable with the TV search, and the TV
 * screen shows the picked place with its weather.
 */
@RunWith(RobolectricTestRunner.class)
public class TvSystemSearchTest {
    private static WeatherServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // before Host starts, so that the app asks this machine for places
        server = WeatherServer.start("127.0.0.1", 0);
        System.setProperty(YoServer.SERVER_URL_PROPERTY, server.getUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void aPickedSuggestionPutsThePlaceOnTheStage() throws Exception {
        // a crash on the render thread is printed, so that a test that then times out shows its cause
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace(System.out));
        ActivityController<TvActivity> tv = Robolectric.buildActivity(TvActivity.class).setup();
        LocationManager locations = Host.getInstance().getHostModel().getLocationManager();
        // the screen is up: the splash is gone once the landscape is ready
        runUntil(() -> locations.getHomeId() != null && tv.get().findViewById(R.id.splash_view).getVisibility() == View.GONE);
        AppController controller = ((TvRootFragment) tv.get().getFragmentManager().findFragmentById(R.id.tv_root_fragment)).getContentFragment().getAppController();

        // The searchable activity, as the system finds it: it takes SEARCH and names the TV search.
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ActivityInfo searchable = null;
        Intent search = new Intent(Intent.ACTION_SEARCH).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (ResolveInfo info : pm.queryIntentActivities(search, PackageManager.GET_META_DATA)) {
            if (info.activityInfo.metaData != null && info.activityInfo.metaData.getInt("android.app.searchable") == R.xml.searchable_tv) {
                searchable = info.activityInfo;
            }
        }
        assertNotNull(searchable);
        assertEquals(TvActivity.class.getName(), searchable.name);

        // The suggestions the system shows, asked for as the system asks, and the VIEW intent it
        // sends when the first is picked: two places the app has never loaded, then one it knows by
        // now. The stage shows each with the server's weather, and its render thread lives on.
        Application app = RuntimeEnvironment.getApplication();
        SearchableInfo searchInfo = (SearchableInfo) SearchableInfo.class.getMethod("getActivityMetaData", Context.class, ActivityInfo.class, int.class).invoke(null, app, searchable, 0);
        Intent view = null;
        for (String query : new String[]{"Paris", "Tromso", "Paris"}) {
            Cursor cursor = (Cursor) SearchManager.class.getMethod("getSuggestions", SearchableInfo.class, String.class).invoke(app.getSystemService(Context.SEARCH_SERVICE), searchInfo, query);
            assertTrue(cursor.moveToFirst());
            String data = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA));
            cursor.close();
            view = new Intent(Intent.ACTION_VIEW, Uri.parse(data)).setClassName(searchable.packageName, searchable.name);
            tv.newIntent(view);
            WeatherServer.Place place = WeatherServer.findById(new JSONObject(data).getString("geoname_id"));
            runUntil(() -> onGl(controller, () -> showsWeatherOf(controller.getStageController().getYoStage(), place)));
        }

        // Picked when the server can no longer be reached, a place whose info cannot load leaves the
        // stage at its place and the selected location as it was, and the render thread lives on.
        YoStage stage = controller.getStageController().getYoStage();
        String shown = onGl(controller, () -> stage.getModel().momentModel.location.getResolvedId());
        runUntil(() -> !controller.getOverlayController().getWaitController().isRunning());
        WeatherServer stopped = WeatherServer.start("127.0.0.1", 0);
        stopped.stop();
        System.setProperty(YoServer.SERVER_URL_PROPERTY, stopped.getUrl());
        tv.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("{\"geoname_id\":\"524901\",\"name\":\"Moscow\"}")).setClassName(searchable.packageName, searchable.name));
        runUntil(() -> controller.getOverlayController().getWaitController().isRunning());
        runUntil(() -> !controller.getOverlayController().getWaitController().isRunning());
        System.setProperty(YoServer.SERVER_URL_PROPERTY, server.getUrl());
        assertTrue(onGl(controller, () -> stage.isVisible() && shown.equals(stage.getModel().momentModel.location.getResolvedId())));
        assertEquals(shown, locations.resolveId(locations.getSelectedId()));

        // Picked while the TV app is closed, the suggestion starts it at the place.
        tv.pause().stop().destroy();
        view.setData(Uri.parse("{\"geoname_id\":\"2950159\",\"name\":\"Berlin\"}"));
        Robolectric.buildActivity(TvActivity.class, view).setup();
        runUntil(() -> "gn:2950159".equals(locations.resolveId(locations.getSelectedId())));
    }

    /** The stage's place is the given one, and its temperature is the server's at the observation. */
    private static boolean showsWeatherOf(YoStage stage, WeatherServer.Place place) {
        MomentModel moment = stage.getModel().momentModel;
        Weather weather = moment.weather;
        return ("gn:" + place.id).equals(moment.location.getResolvedId()) && stage.isVisible()
                && weather.updateTime.value != null
                && Math.abs(WeatherServer.temperature(place, weather.updateTime.value.getTime()) - weather.temperature.getValue()) < 0.01;
    }

    /** Runs the call on the render thread, where the stage lives; fails if the thread does not answer. */
    private static <T> T onGl(AppController app, Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        app.glThreadController.post(task);
        runUntil(task::isDone);
        return task.get();
    }

    private static void runUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }
}
