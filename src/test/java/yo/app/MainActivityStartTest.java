package yo.app;

import android.os.Looper;
import android.view.View;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rs.lib.locale.RsLocale;

import yo.app.activity.MainActivity;
import yo.app.activity.MainFragment;
import yo.app.view.hud2.LocationButton;
import yo.app.view.hud2.MainView;
import yo.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app starts from its launcher icon: MainActivity as Android starts it, pointed at the weather
 * server replacement. The GL host's render thread creates the surface, and the app builds its
 * model and the stage for the selected location behind the splash; then the splash goes and the
 * landscape with the HUD (location button, time bar, forecast, inspector) shows.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {
    @BeforeClass
    public static void startServer() throws Exception {
        MainScreen.startServer();
    }

    @Test
    public void startShowsTheLandscapeAndTheHudOfTheSelectedLocation() throws Exception {
        // setup() takes the activity through create, start and resume, as a launch does.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs what the start posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        MainFragment fragment = (MainFragment) activity.getMainFragment();
        assertNotNull("MainActivity holds MainFragment", fragment);
        // Right after setup the splash is still up, before the GL thread has built the stage.
        assertEquals("the splash covers the start", View.VISIBLE, activity.findViewById(R.id.splash_view).getVisibility());

        // the renderer's onSurfaceCreated builds the model and, with the location known, the stage
        AppController app = fragment.getAppController();
        // The stage is built on the GL thread, so the test waits. The controller is checked for
        // null first because it can be missing early.
        MainScreen.waitFor("the GL surface builds the stage",
                () -> app.getStageController() != null && app.getStageController().getYoStage() != null);
        String selectedId = Host.geti().getHostModel().getLocationManager().getSelectedId();
        // A first start still has a selected location.
        assertNotNull("a first start selects the built-in home", selectedId);
        assertEquals(selectedId, app.getModel().getLocation().getId());
        // The selected location's info has loaded.
        assertNotNull(app.getModel().getLocation().getInfo());

        // the UI atlas and the landscape loaded, the splash goes and the stage with the HUD shows
        MainScreen.waitFor("the splash hides", () -> activity.findViewById(R.id.splash_view).getVisibility() != View.VISIBLE);
        MainView view = app.getViewHolder().stageView;
        LocationButton locationButton = view.getHeaderPanel().getLocationController().getButton();
        assertTrue("the location button shows", MainScreen.shows(locationButton));
        // no home yet on a first start: the location guide asks for one
        assertEquals(RsLocale.translate("Tap to search for a location"), locationButton.label.getText());
        assertTrue("the time bar shows", MainScreen.shows(view.getTimeBar().getTimeBar()));
        assertTrue("the forecast shows", MainScreen.shows(view.getForecastHud().getCurrentPanel()));
        assertTrue("the inspector shows", MainScreen.shows(view.getInspectorHud().getFolder()));
        assertTrue("the landscape shows", MainScreen.shows(app.getStageController().getYoStage()));
    }
}
