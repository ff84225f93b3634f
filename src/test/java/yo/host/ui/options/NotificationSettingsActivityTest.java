/*
 * Opens the notification settings, checks that the show switch mirrors NotificationSettings, and
 * checks that a switch click and a theme change are written straight through, with no pause
 * needed.
 */
package yo.host.ui.options;

import android.support.v14.preference.SwitchPreference;
import android.support.v7.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import yo.host.model.options.NotificationSettings;

import static org.junit.Assert.assertEquals;

/**
 * The notification settings show the stored switches and save a switch and a theme picked on
 * the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsActivityTest {
    @Test
    public void showsAndSavesTheNotificationSettings() {
        NotificationSettingsActivity activity = Robolectric.buildActivity(NotificationSettingsActivity.class).setup().get();
        OptionsFragment fragment = (OptionsFragment) activity.getSupportFragmentManager().getFragments().get(0);
        SwitchPreference show = (SwitchPreference) fragment.findPreference("show");
        boolean enabled = NotificationSettings.isEnabled();
        assertEquals(enabled, show.isChecked());

        show.performClick();
        assertEquals(!enabled, NotificationSettings.isEnabled());

        ListPreference theme = (ListPreference) fragment.findPreference("theme");
        // callChangeListener runs the change handler without opening the list dialog, so the
        // handler alone must store the theme and set the summary to its display name, night giving
        // Night.
        theme.callChangeListener("night");
        assertEquals("night", NotificationSettings.getTheme());
        assertEquals("Night", theme.getSummary().toString());
    }
}
