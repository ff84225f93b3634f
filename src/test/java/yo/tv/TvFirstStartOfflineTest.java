/*
 * Starts the TV activity with the server URL set to a server that has already been stopped. It
 * then pumps the main looper for up to 40 seconds until the first control of the info strip
 * highlights. Finally it checks that no home location id was set.
 */
package yo.tv;

import android.os.Looper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import rs.lib.ui2.ContentControl;
import rs.lib.ui2.HighlightSkin;

import yo.app.R;
import yo.host.Host;
import yo.lib.model.server.YoServer;
import yo.server.WeatherServer;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The TV app's first start with the server out of reach: no home location is found, and the
 * screen comes up with the location strip pulsing, the prompt to search for a location.
 */
@RunWith(RobolectricTestRunner.class)
public class TvFirstStartOfflineTest {
    @BeforeClass
    public static void pointAtAStoppedServer() throws Exception {
        // Port 0 gives the server any free port; stopping it leaves a URL where nothing listens.
        WeatherServer server = WeatherServer.start("127.0.0.1", 0);
        server.stop();
        // Set as a system property once, before any test in the class runs.
        System.setProperty(YoServer.SERVER_URL_PROPERTY, server.getUrl());
    }

    @Test
    public void startWithoutLocationPromptsTheSearch() throws Exception {
        TvActivity activity = Robolectric.buildActivity(TvActivity.class).setup().get();
        TvRootFragment root = (TvRootFragment) activity.getFragmentManager().findFragmentById(R.id.tv_root_fragment);

        long end = System.currentTimeMillis() + 40000;
        while (!pulses(root)) {
            if (System.currentTimeMillis() > end) fail("the location strip never prompts the search");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        assertNull(Host.getInstance().getHostModel().getLocationManager().getHomeId());
    }

    private static boolean pulses(TvRootFragment root) {
        // Walks from the root fragment through the content fragment, the app controller and the
        // view holder to the stage view.
        TabletScreenController screen = (TabletScreenController) root.getContentFragment().getAppController().getViewHolder().stageView;
        // Keeps waiting until the screen and its info strip exist.
        if (screen == null || screen.getInfoStrip() == null) return false;
        ContentControl locationButton = (ContentControl) screen.getInfoStrip().children.get(0);
        // The location button is the strip's first child, and its highlight skin shows the pulse.
        return ((HighlightSkin) locationButton.getDefaultSkin()).isHighlighting();
    }
}
