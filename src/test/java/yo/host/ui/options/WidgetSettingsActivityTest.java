/*
 * Opens the widget settings from the main settings and checks the theme round trip. The stored
 * theme 1, dark, checks the dark radio button. Clicking light must set the shared WidgetConfig to
 * 0 by the time the screen is destroyed, and after the main settings pause, options.json must hold
 * widgets.theme 0. The class runs with WallpaperManagerShadow registered as an extra shadow.
 */
package yo.host.ui.options;

import android.content.Intent;
import android.os.Looper;
import android.widget.RadioButton;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import yo.app.R;
import yo.host.Host;
import yo.widget.WallpaperManagerShadow;
import yo.widget.WidgetConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The widget settings, opened from the main settings, show the widgets' stored theme; the theme
 * picked there reaches the widgets' look and is saved with the options.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperManagerShadow.class)
public class WidgetSettingsActivityTest {
    @Test
    public void showsTheStoredThemeAndSavesThePickedOne() throws Exception {
        ActivityController<SettingsActivity> settingsController = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = settingsController.get();
        OptionsFragment main = (OptionsFragment) settings.getSupportFragmentManager().findFragmentByTag("mainFragment");
        main.findPreference("widgets").performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(WidgetSettingsActivity.class.getName(), intent.getComponent().getClassName());

        // The same WidgetConfig object is read again after the screen closes, so the check sees
        // what the screen wrote into the host model.
        WidgetConfig config = Host.getInstance().getHostModel().getWidgetConfig();
        assertEquals("dark by default", 1, config.theme);
        ActivityController<WidgetSettingsActivity> controller = Robolectric.buildActivity(WidgetSettingsActivity.class, intent).setup();
        WidgetSettingsActivity widgets = controller.get();
        assertEquals("Widgets", widgets.getTitle().toString());
        assertTrue(((RadioButton) widgets.findViewById(R.id.rb_theme_dark)).isChecked());
        ((RadioButton) widgets.findViewById(R.id.rb_theme_light)).performClick();
        // The full lifecycle runs so that anything the screen does on pause, stop or destroy has
        // happened before the theme is read.
        controller.pause().stop().destroy();
        assertEquals("light", 0, config.theme);

        settingsController.pause();
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "options.json");
        JSONObject saved = null;
        // Polls at most 100 times at 50 ms; a file whose widgets entry still holds another theme
        // keeps the loop going, so an earlier save with the dark theme is not taken for the new
        // one.
        for (int i = 0; i < 100 && saved == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (file.exists()) {
                JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                if (json.has("widgets") && json.getJSONObject("widgets").getInt("theme") == 0) saved = json;
            }
            Thread.sleep(50);
        }
        assertNotNull("options.json keeps the light theme", saved);
    }
}
