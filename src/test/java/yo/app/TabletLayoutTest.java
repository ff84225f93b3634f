/*
 * Runs with the xlarge-land qualifiers so that the app builds the tablet controller. In one call
 * on the GL thread it reads the view width, the y, width and height of the header, forecast panel
 * and time bar, and the inspector folder's y. The array is packed by index: 0 is the view width, 1
 * to 3 the header, 4 to 6 the forecast, 7 to 9 the time bar and 10 the inspector's y.
 */
package yo.app;

import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import rs.lib.ui2.Container;
import yo.app.activity.MainActivity;
import yo.app.view.hud2.MainView;
import yo.app.view.tablet.AppTabletScreenController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The tablet layout: on a large screen the main screen stacks the header, the forecast and the
 * time bar across the whole width at the top, with the inspector below them over the landscape.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class TabletLayoutTest {
    @BeforeClass
    public static void startServer() throws Exception {
        MainScreen.startServer();
    }

    @Test
    public void largeScreenStacksTheHudAcrossTheTop() throws Exception {
        MainScreen screen = MainScreen.open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        MainView view = screen.app.getViewHolder().stageView;
        assertTrue(view instanceof AppTabletScreenController);
        float[] layout = screen.onGl(() -> {
            Container header = view.getHeaderPanel().getHeaderBar();
            Container forecast = view.getForecastHud().getCurrentPanel();
            Container timeBar = view.getTimeBar().getTimeBar();
            Container inspector = view.getInspectorHud().getFolder();
            return new float[]{view.getWidth(), header.getY(), header.getWidth(), header.getHeight(),
                    forecast.getY(), forecast.getWidth(), forecast.getHeight(),
                    timeBar.getY(), timeBar.getWidth(), timeBar.getHeight(), inspector.getY()};
        });
        float width = layout[0];
        // Checks that the qualifiers took effect before any layout check relies on a wide screen.
        assertTrue("a landscape tablet screen", width >= 960);
        assertEquals("the header at the top", 0, layout[1], 0);
        // Widths must equal the view width exactly, with no tolerance, unlike the 1-unit tolerance
        // used for vertical stacking.
        assertEquals(width, layout[2], 0);
        assertEquals("the forecast below the header", layout[1] + layout[3], layout[4], 1);
        assertEquals(width, layout[5], 0);
        // The forecast's y plus its height gives the expected time bar y: 48 plus 60 requires a
        // time bar y between 107 and 109.
        assertEquals("the time bar below the forecast", layout[4] + layout[6], layout[7], 1);
        assertEquals(width, layout[8], 0);
        // The inspector may start anywhere at or below the time bar's bottom edge.
        assertTrue("the inspector below the time bar", layout[10] >= layout[7] + layout[9]);
        assertTrue(MainScreen.shows(view.getInspectorHud().getFolder()));
    }
}
