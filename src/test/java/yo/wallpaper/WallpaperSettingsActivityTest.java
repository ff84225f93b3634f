/*
 * Checks two paths of the wallpaper settings screen. Switches flipped in its preference fragment
 * reach WallpaperSettings and InspectorSettings once the activity is paused. A landscape picked in
 * the organizer that cannot be imported still takes down the progress dialog that the pick opens.
 */
package yo.wallpaper;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v14.preference.SwitchPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import yo.wallpaper.config.prefs.InspectorSettings;
import yo.wallpaper.config.prefs.WallpaperSettings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The wallpaper's settings screen writes its switches to the options when it leaves the
 * foreground.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperSettingsActivityTest {
    /** Each test starts the app again, and Picasso keeps the singleton of the first start */
    @After
    public void dropPicasso() {
        // With the static field null, the next start of the app makes a new Picasso instance
        // instead of reusing the one from the earlier test.
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
    }

    @Test
    public void pauseSavesTheSwitches() {
        ActivityController<WallpaperSettingsActivity> controller = Robolectric.buildActivity(WallpaperSettingsActivity.class).setup();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        ((SwitchPreference) fragment.findPreference("enable_animations")).setChecked(false);
        ((SwitchPreference) fragment.findPreference("show_weather")).setChecked(true);

        controller.pause();

        // The enable_animations switch turned off reads back as not dynamic, and show_weather
        // turned on as a visible inspector.
        assertFalse(WallpaperSettings.isDynamic());
        assertTrue(InspectorSettings.isVisible());
    }

    /** An organizer pick whose content landscape cannot be imported leaves no "Please wait" up */
    @Test
    public void failedImportHidesProgress() throws Exception {
        WallpaperSettingsActivity activity = Robolectric.buildActivity(WallpaperSettingsActivity.class).setup().get();
        // The content URI names a file that does not exist, so the import of this pick has to
        // fail.
        activity.onLandscapeOrganizerResult(Activity.RESULT_OK, new Intent().putExtra("selectedLandscapeId", "content://yo.app.fileprovider/files/missing.yla"));
        // The dialog is already up straight after the call, before the main looper has run
        // anything.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The loop polls for about five seconds at most, in 500 rounds of 10 ms, idling the main
        // looper so that work posted back to it can hide the dialog.
        for (int i = 0; i < 500 && ShadowDialog.getLatestDialog().isShowing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
