/*
 * Opens the main activity under Robolectric's default device configuration and checks that the
 * stage view is the phone controller. It then reads the header, forecast panel, time bar,
 * inspector folder and toolbar in a single call on the GL thread and compares their positions with
 * small tolerances. The array is packed by index: 0 is the view height, 1 and 2 the header's y and
 * height, 3 and 4 the forecast's, 5 and 6 the time bar's, 7 the inspector's y and 8 the toolbar's
 * bottom edge.
 */
package yo.app;

import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.lib.render.DisplayObject;
import rs.lib.ui2.Container;
import yo.app.activity.MainActivity;
import yo.app.view.hud2.MainView;
import yo.app.view.phone.PhoneScreenController;
import yo.lib.ui.inspector.phone.PhoneInspector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The phone layout: on a normal phone in portrait the main screen stacks the header, the forecast
 * and the time bar down from the top, the phone inspector below them, and pins the toolbar to the
 * bottom edge.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneLayoutTest {
    @BeforeClass
    public static void startServer() throws Exception {
        MainScreen.startServer();
    }

    @Test
    public void normalPhoneShowsThePhoneHud() throws Exception {
        MainScreen screen = MainScreen.open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        MainView view = screen.app.getViewHolder().stageView;
        assertTrue(view instanceof PhoneScreenController);
        // All values are read inside one call on the GL thread, where the stage lives, so they
        // describe the stage at one moment.
        float[] layout = screen.onGl(() -> {
            Container header = view.getHeaderPanel().getHeaderBar();
            Container forecast = view.getForecastHud().getCurrentPanel();
            Container timeBar = view.getTimeBar().getTimeBar();
            Container inspector = view.getInspectorHud().getFolder();
            DisplayObject toolbar = view.getChildByName("toolbar");
            return new float[]{view.getHeight(), header.getY(), header.getHeight(), forecast.getY(), forecast.getHeight(),
                    timeBar.getY(), timeBar.getHeight(), inspector.getY(), toolbar.getY() + ((Container) toolbar).getHeight()};
        });
        assertEquals("the header at the top", 0, layout[1], 0);
        // The 1-unit tolerance allows for rounding: a header at y 0 with height 48 accepts a
        // forecast y from 47 to 49.
        assertEquals("the forecast below the header", layout[1] + layout[2], layout[3], 1);
        assertEquals("the time bar below the forecast", layout[3] + layout[4], layout[5], 1);
        // The inspector only has to start at or below the time bar's bottom edge, so a gap between
        // them passes.
        assertTrue("the inspector below the time bar", layout[7] >= layout[5] + layout[6]);
        // The toolbar's y plus its height must match the view height to within 1, which pins it to
        // the bottom edge.
        assertEquals("the toolbar at the bottom", layout[0], layout[8], 1);
        assertTrue(view.getInspectorHud().getInspector() instanceof PhoneInspector);
        // shows fails for an object that is off the stage or has any hidden ancestor, not only for
        // a hidden object itself.
        assertTrue(MainScreen.shows(view.getHeaderPanel().getHeaderBar()));
        assertTrue(MainScreen.shows(view.getForecastHud().getCurrentPanel()));
        assertTrue(MainScreen.shows(view.getTimeBar().getTimeBar()));
        assertTrue(MainScreen.shows(view.getInspectorHud().getFolder()));
        assertTrue(MainScreen.shows(view.getChildByName("toolbar")));
    }
}
