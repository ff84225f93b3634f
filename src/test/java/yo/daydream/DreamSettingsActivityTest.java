/*
 * Builds the settings activity, finds its preference fragment in the content container, turns both
 * switches on and pauses the activity. It then reads the static DreamSettings getters to see that
 * both values were written.
 */
package yo.daydream;

import android.support.v14.preference.SwitchPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertTrue;

/**
 * The screen saver's settings screen writes its switches to the options when it leaves the
 * foreground.
 */
@RunWith(RobolectricTestRunner.class)
public class DreamSettingsActivityTest {
    @Test
    public void pauseSavesTheSwitches() {
        ActivityController<DreamSettingsActivity> controller = Robolectric.buildActivity(DreamSettingsActivity.class).setup();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        ((SwitchPreference) fragment.findPreference("night_mode")).setChecked(true);
        ((SwitchPreference) fragment.findPreference("full_screen")).setChecked(true);

        // Before this line the switches are only set on the preferences, so the assertions depend
        // on pause storing them.
        controller.pause();

        assertTrue(DreamSettings.isNightMode());
        assertTrue(DreamSettings.isFullscreen());
    }
}
