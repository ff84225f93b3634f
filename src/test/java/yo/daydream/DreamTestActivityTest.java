/*
 * Sets the server property once per class and builds DreamTestActivity through setup. It checks
 * that the content holds exactly one GLSurfaceView, then polls the splash view's visibility for up
 * to 40 seconds before tearing the activity down.
 */
package yo.daydream;

import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import yo.app.R;
import yo.lib.model.server.YoServer;
import yo.server.WeatherServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screen saver's scene started in its test activity: the stage's GL view fills the content,
 * and the splash goes once the landscape is ready.
 */
@RunWith(RobolectricTestRunner.class)
public class DreamTestActivityTest {
    private static WeatherServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The field is static and null-checked, so later tests in this class reuse the started
        // server. The property must be set before the activity is built.
        if (server == null) server = WeatherServer.start("127.0.0.1", 0);
        System.setProperty(YoServer.SERVER_URL_PROPERTY, server.getUrl());
    }

    @Test
    public void startShowsTheStageAndHidesTheSplashWhenTheLandscapeIsReady() throws Exception {
        ActivityController<DreamTestActivity> controller = Robolectric.buildActivity(DreamTestActivity.class).setup();
        ViewGroup content = controller.get().findViewById(R.id.main_content);
        assertEquals(1, content.getChildCount());
        assertTrue(content.getChildAt(0) instanceof GLSurfaceView);

        View splash = controller.get().findViewById(R.id.splash_view);
        long end = System.currentTimeMillis() + 40000;
        // Each round advances the main looper by 10 ms and also sleeps 5 ms of real time, so work
        // posted from another thread can arrive and then run on the main thread.
        while (splash.getVisibility() == View.VISIBLE) {
            if (System.currentTimeMillis() > end) fail("the splash never hides");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        // Takes the activity through pause, stop and destroy so that it does not stay running
        // after the test.
        controller.pause().stop().destroy();
    }
}
