/*
 * Starts the TV activity under Robolectric against a local weather server and checks the first
 * screen and the navigation's location list. A class setup points the server URL system property
 * at that server before any test runs. Each test builds the activity, runs the main looper until
 * the home location is known, then opens the navigation and reads its adapter. After each test the
 * Picasso singleton is cleared by reflection.
 */
package yo.tv;

import android.content.Intent;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import yo.app.R;
import yo.host.Host;
import yo.lib.model.location.LocationManager;
import yo.lib.model.server.YoServer;
import yo.server.WeatherServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The TV app as the launcher starts it, pointed at the weather server replacement: the
 * landscape's GL view fills the content, the first start finds the home location, and the
 * navigation opens with the selected location in its list; deleting its last row selects the row
 * that takes the focus.
 */
@RunWith(RobolectricTestRunner.class)
public class TvActivityTest {
    /**
     * Static and started at most once per JVM. Port 0 lets the system pick a free port.
     */
    private static WeatherServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // before Host starts, so that the app asks this machine for its location
        if (server == null) server = WeatherServer.start("127.0.0.1", 0);
        // Set again on every run, including when the existing server is reused.
        System.setProperty(YoServer.SERVER_URL_PROPERTY, server.getUrl());
    }

    /** Each test starts the app again, and Picasso keeps the singleton of the first start */
    @After
    public void dropPicasso() {
        // Reflection writes null into Picasso's static field named "singleton".
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
    }

    @Test
    public void startShowsTheLandscapeAndTheNavigation() throws Exception {
        TvActivity activity = Robolectric.buildActivity(TvActivity.class).setup().get();
        TvRootFragment root = (TvRootFragment) activity.getFragmentManager().findFragmentById(R.id.tv_root_fragment);

        ViewGroup content = root.getContentFragment().getView().findViewById(R.id.main_content);
        // The content's first child must be the GL view that draws the landscape.
        assertTrue(content.getChildCount() > 0 && content.getChildAt(0) instanceof GLSurfaceView);

        LocationManager locations = Host.getInstance().getHostModel().getLocationManager();
        // A wall-clock deadline of 20 seconds. Each pass moves the looper clock on by 10 ms and
        // sleeps 5 ms in real time, so replies from other threads can be posted and handled.
        long end = System.currentTimeMillis() + 20000;
        while (locations.getHomeId() == null) {
            if (System.currentTimeMillis() > end) fail("the first start never finds the home location");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }

        root.showNavigation();
        // Runs the pending main-looper tasks, so the fragment transaction is done before the
        // fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        NavigationFragment navigation = (NavigationFragment) root.getChildFragmentManager().findFragmentById(R.id.tv_navigation_dock);
        assertEquals(View.VISIBLE, navigation.getView().getVisibility());
        LocationListAdapter list = (LocationListAdapter) navigation.getLocationList().getAdapter();
        // indexOfLocation returns -1 when the resolved selected id has no row in the list.
        assertNotEquals(-1, list.indexOfLocation(locations.resolveId(locations.getSelectedId())));
    }

    @Test
    public void deletingTheLastRowSelectsTheRowThatTakesTheFocus() throws Exception {
        ActivityController<TvActivity> tv = Robolectric.buildActivity(TvActivity.class).setup();
        TvRootFragment root = (TvRootFragment) tv.get().getFragmentManager().findFragmentById(R.id.tv_root_fragment);
        LocationManager locations = Host.getInstance().getHostModel().getLocationManager();
        runUntil(() -> locations.getHomeId() != null && tv.get().findViewById(R.id.splash_view).getVisibility() == View.GONE);
        // two places picked besides the home, so that the list has rows below it
        for (String id : new String[]{"2988507", "3133880"}) {
            // The data is JSON text with a geoname_id. Each id is sent as a new intent, and the
            // loop waits until the selection resolves to "gn:" plus that id.
            tv.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("{\"geoname_id\":\"" + id + "\"}")));
            runUntil(() -> ("gn:" + id).equals(locations.resolveId(locations.getSelectedId())));
        }

        root.showNavigation();
        shadowOf(Looper.getMainLooper()).idle();
        NavigationFragment navigation = (NavigationFragment) root.getChildFragmentManager().findFragmentById(R.id.tv_navigation_dock);
        LocationListAdapter list = (LocationListAdapter) navigation.getLocationList().getAdapter();
        int last = list.getItemCount() - 1;
        // Records the row above the last one before the deletion, because the asserts compare
        // against it.
        String above = list.getItem(last - 1).locationId;
        navigation.getLocationList().scrollToPosition(last);
        // Rows are laid out only as the looper runs, so the test waits for the row's view before
        // it requests focus on it.
        runUntil(() -> navigation.getLocationList().getLayoutManager().findViewByPosition(last) != null);
        navigation.getLocationList().getLayoutManager().findViewByPosition(last).requestFocus();
        ((LocationMenuView) navigation.getView().findViewById(R.id.navigation_location_menu)).deleteBetaButton.performClick();

        // The focused view's adapter position must map to the row that was above, and the selected
        // location must follow it.
        assertEquals(above, list.getItem(navigation.getLocationList().getChildAdapterPosition(navigation.getFocusedView())).locationId);
        assertEquals(above, locations.resolveId(locations.getSelectedId()));
    }

    private interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Shares the deadline and looper stepping of the home-location wait above.
     */
    private static void runUntil(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }
}
