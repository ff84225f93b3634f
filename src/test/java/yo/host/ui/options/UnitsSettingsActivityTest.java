package yo.host.ui.options;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.preference.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import rs.lib.unit.UnitSystem;
import rs.lib.unit.UnitSystems;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The units screen as a user taps it: the unit system row opens the list of systems, a picked
 * system shows in the rows, and a single unit picked afterwards switches to the custom system
 * that keeps the picked system's other units; the screen opened again shows them.
 */
@RunWith(RobolectricTestRunner.class)
public class UnitsSettingsActivityTest {
    @Test
    public void picksAUnitSystemThenASingleUnit() {
        ActivityController<UnitsSettingsActivity> controller = Robolectric.buildActivity(UnitsSettingsActivity.class).setup();
        OptionsFragment fragment = (OptionsFragment) controller.get().getSupportFragmentManager().getFragments().get(0);

        fragment.findPreference("unit_system").performClick();
        // The unit system dialog is only shown once the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        // The systems in the dialog's order: USA, metric, UK, ...
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // Picking UK must fill every row with UK's units, for example °C for temperature.
        assertEquals("UK", fragment.findPreference("unit_system").getSummary().toString());
        assertEquals("°C", fragment.findPreference("temperature").getSummary().toString());

        Preference pressureLevel = fragment.findPreference("pressure_level");
        assertEquals("Display pressure for", pressureLevel.getTitle().toString());
        assertEquals("Sea level", pressureLevel.getSummary().toString());
        pressureLevel.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The preference dialog is a DialogFragment, found under the support preference library's
        // dialog tag.
        DialogFragment dialog = (DialogFragment) fragment.getFragmentManager().findFragmentByTag("android.support.v14.preference.PreferenceFragment.DIALOG");
        ((android.support.v7.app.AlertDialog) dialog.getDialog()).getListView().performItemClick(null, 1, 1);
        // Position 1 is the second entry, location level. Idling lets the pick reach the row's
        // summary.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Location level", pressureLevel.getSummary().toString());
        // Changing one setting after picking a system switches the system to Custom.
        assertEquals("Custom", fragment.findPreference("unit_system").getSummary().toString());

        // Pausing is when the screen is expected to save the settings.
        controller.pause();
        UnitSystem system = UnitSystems.getInstance().getSystem();
        assertEquals("custom", system.getId());
        assertEquals("location", system.getPressureLevel());
        // The custom system keeps UK's other units, so wind speed stays in mph.
        assertEquals("mph", system.getUnit("wind_speed"));

        // Opened again, the screen shows what was saved.
        controller.stop().destroy();
        // A new screen must read the saved settings rather than the torn-down screen's state.
        fragment = (OptionsFragment) Robolectric.buildActivity(UnitsSettingsActivity.class).setup().get().getSupportFragmentManager().getFragments().get(0);
        assertEquals("Custom", fragment.findPreference("unit_system").getSummary().toString());
        assertEquals("Location level", fragment.findPreference("pressure_level").getSummary().toString());
    }
}
