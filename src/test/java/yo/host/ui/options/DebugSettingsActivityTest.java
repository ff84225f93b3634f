/*
 * Follows debug mode from off to on and into the debug settings. The about screen's web view
 * carries a JavaScript bridge named javaApi, and calling its enableDebug method by reflection does
 * what the page's script would. That closes the about screen and, once the main looper has run,
 * enables debug. The main settings show the Debug entry only after a pause and resume. The debug
 * screen's FPS counter switch starts off and must be stored once that screen pauses.
 */
package yo.host.ui.options;

import android.content.Intent;
import android.os.Looper;
import android.support.v14.preference.SwitchPreference;
import android.support.v7.preference.Preference;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;

import yo.app.R;
import yo.host.model.options.DebugSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The about page's script turns debug mode on; the main settings then list the debug settings,
 * which show and keep their switches.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugSettingsActivityTest {
    @Test
    public void aboutPageTurnsDebugOnAndDebugSettingsKeepASwitch() throws Exception {
        ActivityController<SettingsActivity> settingsController = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = settingsController.get();
        OptionsFragment main = (OptionsFragment) settings.getSupportFragmentManager().findFragmentByTag("mainFragment");
        assertFalse(DebugSettings.isEnabled());
        assertNull("no debug entry while debug mode is off", main.findPreference("debug"));

        main.findPreference("about").performClick();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        // what the page's script calls on the bridge that the screen hands it
        Object bridge = shadowOf((WebView) about.findViewById(R.id.web_content)).getJavascriptInterface("javaApi");
        // getMethod finds only public methods; setAccessible is still needed because invoking them
        // fails when the bridge's class itself is not public.
        Method enableDebug = bridge.getClass().getMethod("enableDebug");
        enableDebug.setAccessible(true);
        enableDebug.invoke(bridge);
        assertTrue(about.isFinishing());
        // Runs pending main-thread work before the debug flag is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(DebugSettings.isEnabled());

        // Pausing and resuming the settings is what makes the Debug entry appear; the same
        // fragment is searched again afterwards.
        settingsController.pause().resume();
        Preference debug = main.findPreference("debug");
        assertNotNull(debug);
        assertEquals("Debug", debug.getTitle().toString());
        debug.performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(DebugSettingsActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<DebugSettingsActivity> controller = Robolectric.buildActivity(DebugSettingsActivity.class, intent).setup();
        OptionsFragment fragment = (OptionsFragment) controller.get().getSupportFragmentManager().getFragments().get(0);
        SwitchPreference fps = (SwitchPreference) fragment.findPreference("fps_counter");
        assertEquals("FPS counter", fps.getTitle().toString());
        assertFalse(fps.isChecked());
        fps.performClick();
        controller.pause();
        assertTrue(DebugSettings.isFpsCounterEnabled());
    }
}
