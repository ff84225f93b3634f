/*
 * Walks from the main settings into the advanced settings, flips the surprises switch and follows
 * Send report back out. The advanced screen is started for a result, so its result code can be
 * handed back to the main settings by hand. The switch's stored value is checked only after the
 * screen pauses, and both screens must end up finishing with code 5.
 */
package yo.host.ui.options;

import android.support.v14.preference.SwitchPreference;
import android.support.v7.preference.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import yo.host.model.options.AppSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The advanced settings, opened from the main settings, show and keep the surprises switch; their
 * Send report entry closes them and the main settings with result 5, which asks for a report.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvancedActivityTest {
    @Test
    public void keepsTheSwitchAndSendReportClosesTheSettings() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        OptionsFragment main = (OptionsFragment) settings.getSupportFragmentManager().findFragmentByTag("mainFragment");
        main.findPreference("advanced").performClick();
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(AdvancedActivity.class.getName(), started.intent.getComponent().getClassName());

        ActivityController<AdvancedActivity> controller = Robolectric.buildActivity(AdvancedActivity.class, started.intent).setup();
        AdvancedActivity advanced = controller.get();
        OptionsFragment fragment = (OptionsFragment) advanced.getSupportFragmentManager().getFragments().get(0);
        assertNull("the weather entry is for debug builds only", fragment.findPreference("weather"));
        SwitchPreference fun = (SwitchPreference) fragment.findPreference("fun");
        assertEquals("I want to have fun", fun.getTitle().toString());
        // The switch's expected state is read from AppSettings rather than assumed, so the test
        // holds whichever value is stored.
        boolean was = AppSettings.isFunEnabled();
        assertEquals(was, fun.isChecked());
        fun.performClick();
        // The flipped value is read back only after pause, so the check covers AppSettings holding
        // it by then.
        controller.pause();
        assertEquals(!was, AppSettings.isFunEnabled());

        // Resumed again so the screen is active when Send report is clicked.
        controller.resume();
        Preference sendReport = fragment.findPreference("send_report");
        sendReport.performClick();
        assertTrue(advanced.isFinishing());
        assertEquals(5, shadowOf(advanced).getResultCode());
        // Results are not delivered between activities here, so the advanced screen's code and
        // intent are passed to the settings by hand; the settings must then finish with the same
        // code.
        shadowOf(settings).receiveResult(started.intent, shadowOf(advanced).getResultCode(), shadowOf(advanced).getResultIntent());
        assertTrue(settings.isFinishing());
        assertEquals(5, shadowOf(settings).getResultCode());
    }
}
