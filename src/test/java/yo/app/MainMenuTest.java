/*
 * Starts the main activity against the local weather server, then for each of three titles opens
 * the overflow menu through MainScreen.clickMenuItem and reads the activity start that the click
 * queued, comparing its component class with the expected screen. One MainScreen serves all three
 * checks, and each check takes its own started intent off the queue before the next menu opening.
 */
package yo.app;

import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import yo.app.activity.MainActivity;
import yo.host.ui.landscape.LandscapeOrganizerActivity;
import yo.host.ui.options.SettingsActivity;
import yo.host.ui.weather.WeatherPropertiesActivity;
import yo.widget.WallpaperManagerShadow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main menu: the menu button at the end of the header opens the overflow menu, and its items
 * open their screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperManagerShadow.class)
public class MainMenuTest {
    /**
     * Runs once before the test, so the system property that points the app at the local server is
     * set before the activity is built.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        MainScreen.startServer();
    }

    @Test
    public void menuButtonOpensTheMenuAndItsItemsTheirScreens() throws Exception {
        MainScreen screen = MainScreen.open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        assertEquals(WeatherPropertiesActivity.class.getName(), openAndClick(screen, "Weather").getComponent().getClassName());
        assertEquals(SettingsActivity.class.getName(), openAndClick(screen, "Settings").getComponent().getClassName());
        assertEquals(LandscapeOrganizerActivity.class.getName(), openAndClick(screen, "Landscape").getComponent().getClassName());
    }

    private static Intent openAndClick(MainScreen screen, String title) throws Exception {
        screen.clickMenuItem(title);
        // getNextStartedActivity removes the intent it returns, so the next item's check sees only
        // what its own click started.
        Intent started = shadowOf(screen.activity).getNextStartedActivity();
        // fail throws, so null never reaches the callers' getComponent call.
        if (started == null) fail(title + " opens no screen");
        return started;
    }
}
