package yo.app;

import android.os.Looper;
import android.view.View;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import yo.app.activity.MainActivity;
import yo.app.activity.MainFragment;
import yo.host.Host;
import yo.lib.model.server.YoServer;
import yo.server.WeatherServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app starts from its launcher icon: MainActivity as Android starts it, pointed at the weather
 * server replacement. The GL host's render thread creates the surface, and the app builds its
 * model and the stage for the selected location behind the splash.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {
    private static WeatherServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // before Host starts, so that the app asks this machine for weather and locations
        if (server == null) server = WeatherServer.start("127.0.0.1", 0);
        System.setProperty(YoServer.SERVER_URL_PROPERTY, server.getUrl());
    }

    @Test
    public void startBuildsTheStageForTheSelectedLocation() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        MainFragment fragment = (MainFragment) activity.getMainFragment();
        assertNotNull("MainActivity holds MainFragment", fragment);
        assertEquals("the splash covers the start", View.VISIBLE, activity.findViewById(R.id.splash_view).getVisibility());

        // the renderer's onSurfaceCreated builds the model and, with the location known, the stage
        AppController app = fragment.getAppController();
        long end = System.currentTimeMillis() + 20000;
        while (app.getStageController() == null || app.getStageController().getYoStage() == null) {
            if (System.currentTimeMillis() > end) fail("the GL surface never built the stage");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        String selectedId = Host.geti().getHostModel().getLocationManager().getSelectedId();
        assertNotNull("a first start selects the built-in home", selectedId);
        assertEquals(selectedId, app.getModel().getLocation().getId());
        assertNotNull(app.getModel().getLocation().getInfo());
    }
}
