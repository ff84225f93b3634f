/*
 * Goes from the main settings' About entry to the about screen and checks the page that screen
 * loads into its web view. The screen is built from the intent the settings started, and the
 * loaded HTML is read back through Robolectric's web view shadow instead of being rendered.
 */
package yo.host.ui.options;

import android.content.Intent;
import android.os.Build;
import android.support.v7.preference.Preference;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import yo.app.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings' About entry opens the bundled about page, with the app's version and the device
 * filled in.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    @Test
    public void settingsOpenTheAboutPageWithVersionAndDevice() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        OptionsFragment main = (OptionsFragment) settings.getSupportFragmentManager().findFragmentByTag("mainFragment");
        Preference about = main.findPreference("about");
        about.performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());

        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        assertEquals("About", activity.getTitle().toString());
        WebView web = (WebView) activity.findViewById(R.id.web_content);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
        // The base URL places the page in the bundled about folder, so its relative links and
        // images resolve against that folder.
        assertEquals("file:///android_asset/about/about.html", page.baseUrl);
        String version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        // The trailing < means the version must be the whole text up to the next tag, so a longer
        // version that only starts with the expected one does not pass.
        assertTrue(page.data.contains("Version " + version + "<"));
        assertTrue(page.data.contains("Device: \"" + Build.MODEL + "\", manufacturer: \"" + Build.MANUFACTURER + "\""));
        // No template marker may remain in the page, so every placeholder must have been filled
        // in.
        assertFalse(page.data.contains("<?="));
    }
}
