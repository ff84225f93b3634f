package yo.tv.settings;

import android.app.Activity;
import android.os.Looper;
import android.support.v17.leanback.app.GuidedStepFragment;
import android.support.v17.leanback.widget.GuidedAction;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import rs.lib.unit.UnitSystems;

import yo.app.WeatherText;
import yo.host.model.options.SoundSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The TV settings as the launcher opens them: the sound, unit system and single unit steps save
 * the choice, and the units step shows the saved values when it comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class TvSettingsActivityTest {
    @Test
    public void choicesAreSaved() {
        Activity activity = Robolectric.buildActivity(TvSettingsActivity.class).setup().get();

        // Ids as the steps give them: options 3 is sound, volume id i is i * 10 %.
        click(activity, 3);
        // Volume id 7 is 70 %.
        click(activity, 7);
        assertEquals(0.7f, SoundSettings.getVolume(), 0.001f);
        // 60% scales to just over 60 in float arithmetic; shown again, only its option is checked.
        click(activity, 6);
        // Back to the options and into sound again, so the step is built from the saved volume.
        back(activity);
        click(activity, 3);
        // Only option 6 may be checked; a check left on 7 would mean the earlier choice stuck. The
        // title is the failure message.
        for (GuidedAction a : step(activity).getActions()) assertEquals(a.getTitle().toString(), a.getId() == 6, a.isChecked());

        back(activity);
        // Options 2 is units, units 1 the unit system, unit system 2 the UK's.
        click(activity, 2);
        click(activity, 1);
        click(activity, 2);
        // Back to the units step, which shows the saved system.
        back(activity);
        assertEquals("uk", UnitSystems.getInstance().getSystem().getId());
        List<GuidedAction> units = step(activity).getActions();
        // The units row describes the saved system with the text WeatherText gives, beginning with
        // the system's name.
        assertEquals(WeatherText.getWeatherDescription(), units.get(0).getDescription());
        assertTrue(units.get(0).getDescription().toString().startsWith("UK ("));

        // Units 5 is the pressure level, its option 1 the location's level.
        click(activity, 5);
        click(activity, 1);
        back(activity);
        assertEquals("location", UnitSystems.getInstance().getSystem().getPressureLevel());
        // Index 4 of the units step now reads the location's level.
        assertEquals("Location level", step(activity).getActions().get(4).getDescription());
    }

    private static GuidedStepFragment step(Activity activity) {
        return (GuidedStepFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * The back key as Activity.onBackPressed handles it on a device: it pops the shown step.
     * Robolectric's ShadowActivity.onBackPressed only finishes the activity.
     */
    private static void back(Activity activity) {
        activity.getFragmentManager().popBackStackImmediate();
        // Runs what the pop posted on the main looper before the next step is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks the row of the shown step's action with the given id.
     */
    private static void click(Activity activity, long id) {
        GuidedStepFragment step = step(activity);
        List<GuidedAction> actions = step.getActions();
        // The action rows sit in the first child of the step view's second child, in the order of
        // getActions(), so row i is action i.
        ViewGroup rows = (ViewGroup) ((ViewGroup) ((ViewGroup) step.getView()).getChildAt(1)).getChildAt(0);
        for (int i = 0; i < actions.size(); i++) {
            if (actions.get(i).getId() == id) {
                rows.getChildAt(i).performClick();
                // Runs the click's posted work, such as opening the next step, before the next
                // lookup.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // An id the shown step lacks fails the test, naming the step.
        throw new AssertionError("no action " + id + " in " + step);
    }
}
