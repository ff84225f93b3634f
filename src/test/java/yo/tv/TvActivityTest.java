package yo.tv;

import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
 * navigation opens with the selected location in its list.
 */
@RunWith(RobolectricTestRunner.class)
public class TvActivityTest {
    private static WeatherServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // before Host starts, so that the app asks this machine for its location
        if (server == null) server = WeatherServer.start("127.0.0.1", 0);
        // Port 0 lets the system choose a free port, so the URL is read back from the started
        // server.
        System.setProperty(YoServer.SERVER_URL_PROPERTY, server.getUrl());
    }

    @Test
    public void startShowsTheLandscapeAndTheNavigation() throws Exception {
        TvActivity activity = Robolectric.buildActivity(TvActivity.class).setup().get();
        TvRootFragment root = (TvRootFragment) activity.getFragmentManager().findFragmentById(R.id.tv_root_fragment);

        ViewGroup content = root.getContentFragment().getView().findViewById(R.id.main_content);
        // The GL view must be the first child of the content.
        assertTrue(content.getChildCount() > 0 && content.getChildAt(0) instanceof GLSurfaceView);

        LocationManager locations = Host.getInstance().getHostModel().getLocationManager();
        // The home location arrives asynchronously from the server. The looper advances 10 ms per
        // pass, and the wait gives up after 20 s of real time.
        long end = System.currentTimeMillis() + 20000;
        while (locations.getHomeId() == null) {
            if (System.currentTimeMillis() > end) fail("the first start never finds the home location");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }

        root.showNavigation();
        // Idling runs the pending fragment transactions, so the navigation fragment exists below.
        shadowOf(Looper.getMainLooper()).idle();
        NavigationFragment navigation = (NavigationFragment) root.getChildFragmentManager().findFragmentById(R.id.tv_navigation_dock);
        assertEquals(View.VISIBLE, navigation.getView().getVisibility());
        LocationListAdapter list = (LocationListAdapter) navigation.getLocationList().getAdapter();
        // The list is searched by the resolved id, not by the selected id as stored.
        assertNotEquals(-1, list.indexOfLocation(locations.resolveId(locations.getSelectedId())));
    }
}
