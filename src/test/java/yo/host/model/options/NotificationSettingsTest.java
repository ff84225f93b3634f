/*
 * Checks that the notification theme is "default" when the manufacturer is Google but falls back
 * to "day" on an asus device, and that a theme set explicitly is returned as set.
 */
package yo.host.model.options;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import rs.lib.AppContext;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NotificationSettingsTest {
    @Before
    public void setUp() {
        AppContext.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void themeFallsBackToDayWhereThemesAreIgnored() {
        // ShadowBuild changes Build.MANUFACTURER for this test, so each getTheme call sees the
        // value set just before it.
        ShadowBuild.setManufacturer("Google");
        assertEquals("default", NotificationSettings.getTheme());
        ShadowBuild.setManufacturer("asus");
        assertEquals("day", NotificationSettings.getTheme());
        NotificationSettings.setTheme("night");
        assertEquals("night", NotificationSettings.getTheme());
    }
}
