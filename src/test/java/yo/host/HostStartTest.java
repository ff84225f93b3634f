/*
 * Checks that the application Robolectric builds from the manifest is the Host singleton, and that
 * starting it sets the locale and loads the built-in locations. It also checks that the options,
 * including a client id, end up written to options.json in the files directory. The save is not
 * there at once, so the test idles the main looper and sleeps in turns until the file appears.
 */
package yo.host;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import rs.lib.locale.RsLocale;

import yo.host.model.options.AppSettings;
import yo.lib.model.location.LocationInfoCollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Host as Android creates it from the manifest: locale, options loaded and saved, locations known.
 */
@RunWith(RobolectricTestRunner.class)
public class HostStartTest {
    @Test
    public void startLoadsAndSavesTheOptions() throws Exception {
        Host host = (Host) RuntimeEnvironment.getApplication();
        assertSame(host, Host.getInstance());
        assertEquals("en-US", RsLocale.getCurrentLocale());
        assertNotNull("built-in locations are loaded", LocationInfoCollection.geti().get("gn:2640729"));

        String clientId = AppSettings.getClientId();
        assertNotNull(clientId);
        File file = new File(host.getFilesDir(), "options.json");
        // Up to 100 rounds of idling plus a 50 ms sleep each give the save about five seconds
        // before the assertion below fails.
        for (int i = 0; i < 100 && !file.exists(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("options saved", file.exists());
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // The id written to the file must equal the one AppSettings returned before the save.
        assertEquals(clientId, saved.getString("clientId"));
    }
}
