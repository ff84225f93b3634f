package yo.wallpaper;

import android.support.v14.preference.SwitchPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import yo.wallpaper.config.prefs.InspectorSettings;
import yo.wallpaper.config.prefs.WallpaperSettings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The wallpaper's settings screen writes its switches to the options when it leaves the
 * foreground.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperSettingsActivityTest {
    @Test
    public void pauseSavesTheSwitches() {
        ActivityController<WallpaperSettingsActivity> controller = Robolectric.buildActivity(WallpaperSettingsActivity.class).setup();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        ((SwitchPreference) fragment.findPreference("enable_animations")).setChecked(false);
        ((SwitchPreference) fragment.findPreference("show_weather")).setChecked(true);

        // The write happens here; asserting before pause would read the old options.
        controller.pause();

        // Turning enable_animations off makes the wallpaper static, and turning show_weather on
        // shows the inspector.
        assertFalse(WallpaperSettings.isDynamic());
        assertTrue(InspectorSettings.isVisible());
    }
}
