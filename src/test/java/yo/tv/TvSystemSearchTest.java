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

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import yo.app.R;
import yo.host.Host;
import yo.lib.model.location.LocationManager;
import yo.lib.model.server.YoServer;
import yo.server.WeatherServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * A search from the TV system: the suggestions come from the TV suggestion provider, the picked
 * one goes to the activity that the manifest makes searchable with the TV search, and the TV
 * screen selects the picked place.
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
    public void aPickedSuggestionSelectsThePlace() throws Exception {
        ActivityController<TvActivity> tv = Robolectric.buildActivity(TvActivity.class).setup();
        LocationManager locations = Host.getInstance().getHostModel().getLocationManager();
        // the screen is up: the splash is gone once the landscape is ready
        runUntil(() -> locations.getHomeId() != null && tv.get().findViewById(R.id.splash_view).getVisibility() == View.GONE);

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

        // The suggestions the system shows for "Tromso", asked for as the system asks, and the VIEW
        // intent it sends when the first is picked.
        Application app = RuntimeEnvironment.getApplication();
        SearchableInfo searchInfo = (SearchableInfo) SearchableInfo.class.getMethod("getActivityMetaData", Context.class, ActivityInfo.class, int.class).invoke(null, app, searchable, 0);
        Cursor cursor = (Cursor) SearchManager.class.getMethod("getSuggestions", SearchableInfo.class, String.class).invoke(app.getSystemService(Context.SEARCH_SERVICE), searchInfo, "Tromso");
        assertTrue(cursor.moveToFirst());
        String data = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA));
        cursor.close();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(data)).setClassName(searchable.packageName, searchable.name);
        tv.newIntent(view);
        runUntil(() -> "gn:3133880".equals(locations.resolveId(locations.getSelectedId())));

        // Picked while the TV app is closed, the suggestion starts it at the place.
        tv.pause().stop().destroy();
        view.setData(Uri.parse("{\"geoname_id\":\"2950159\",\"name\":\"Berlin\"}"));
        Robolectric.buildActivity(TvActivity.class, view).setup();
        runUntil(() -> "gn:2950159".equals(locations.resolveId(locations.getSelectedId())));
    }

    private static void runUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }
}
