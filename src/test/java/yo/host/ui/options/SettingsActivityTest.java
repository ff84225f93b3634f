/*
 * Checks the main settings' entries, then changes the temperature unit on a separately built units
 * screen and follows the change into UnitSystems and into options.json. The units screen is torn
 * down before UnitSystems is read. The file is looked for only after the main settings pause, and
 * it is polled because it may appear later.
 */
package yo.host.ui.options;

import android.os.Looper;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import rs.lib.unit.UnitSystems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main settings screen shows its entries; a unit picked on the units screen is kept and saved
 * with the options when the settings close.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Test
    public void mainScreenShowsPreferencesAndAUnitChangeIsSaved() throws Exception {
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        OptionsFragment main = (OptionsFragment) settings.get().getSupportFragmentManager().findFragmentByTag("mainFragment");
        Preference units = main.findPreference("units");
        assertEquals("Units", units.getTitle().toString());
        assertNotNull("units summary names the current units", units.getSummary());
        assertEquals("About", main.findPreference("about").getTitle().toString());

        ActivityController<UnitsSettingsActivity> unitsScreen = Robolectric.buildActivity(UnitsSettingsActivity.class).setup();
        OptionsFragment fragment = (OptionsFragment) unitsScreen.get().getSupportFragmentManager().getFragments().get(0);
        ListPreference temperature = (ListPreference) fragment.findPreference("temperature");
        // Picks whichever of c and f is not current, so the change is a real one: c gives f, and f
        // or any other value gives c.
        String other = "c".equals(temperature.getValue()) ? "f" : "c";
        // callChangeListener returns true only if the listener accepts the value; setValue then
        // stores it in the preference as a dialog pick would.
        assertTrue(temperature.callChangeListener(other));
        temperature.setValue(other);
        // The units screen goes through its whole lifecycle before the unit system is read.
        unitsScreen.pause().stop().destroy();

        // Changing a single unit must switch the selected system to custom.
        assertEquals("custom", UnitSystems.getInstance().getSystem().getId());
        assertEquals(other, UnitSystems.getInstance().getSystem().getUnit("temperature"));

        settings.pause();
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "options.json");
        JSONObject saved = null;
        // Polls at most 100 times with 50 ms sleeps, about five seconds, idling the main looper
        // each round; a file that has no unitSystem yet is read again.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (file.exists()) {
                saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                if (saved.has("unitSystem")) break;
            }
            Thread.sleep(50);
        }
        assertNotNull(saved);
        JSONObject unitSystem = saved.getJSONObject("unitSystem");
        assertEquals("custom", unitSystem.getString("selected"));
        // Compares serialized JSON text, so the check relies on the entry's keys coming out in the
        // order id, then unit.
        assertTrue(unitSystem.getJSONObject("customUnitSystem").toString().contains("{\"id\":\"temperature\",\"unit\":\"" + other + "\"}"));
    }
}
