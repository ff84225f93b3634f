package yo.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import yo.app.R;
import yo.host.Host;
import yo.widget.small.MiniWidgetProvider;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A widget placed before the device restarted: the boot broadcast that the manifest registers
 * starts the app, and its start draws the stored widget before Android sends any update.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WidgetRestoreTest.RestartedHost.class)
public class WidgetRestoreTest {
    private static final int WIDGET_ID = 7;

    /** Host as it starts after a restart: the launcher still holds the widget, the options file still holds its state */
    public static class RestartedHost extends Host {
        @Override
        public void onCreate() {
            // Done before super.onCreate, so the app finds the widget already bound when it
            // starts.
            AppWidgetManager manager = AppWidgetManager.getInstance(this);
            AppWidgetProviderInfo provider = new AppWidgetProviderInfo();
            provider.provider = new ComponentName(this, MiniWidgetProvider.class);
            shadowOf(manager).addInstalledProvider(provider);
            shadowOf(manager).setAllowedToBindAppWidgets(true);
            manager.bindAppWidgetIdIfAllowed(WIDGET_ID, provider.provider);
            try {
                // Written before super.onCreate, so the start reads this stored widget state.
                Files.write(new File(getFilesDir(), "options.json").toPath(),
                        ("{\"widgets\":{\"widget\":[{\"id\":\"" + WIDGET_ID + "\",\"providerId\":1,\"locationId\":\"#home\"}]}}").getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                // The test cannot go on without the options file, so the start fails.
                throw new RuntimeException(e);
            }
            super.onCreate();
        }
    }

    @BeforeClass
    public static void startServer() {
        WidgetTestSupport.startServer();
    }

    @Test
    public void startAfterBootDrawsStoredWidget() {
        // Only checks that the manifest registers a boot receiver; the broadcast is never sent, so
        // the drawing comes from the start alone.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(Intent.ACTION_BOOT_COMPLETED)));
        // A digit in the temperature shows that the weather arrived, not just the place name.
        WidgetTestSupport.runUntil(() -> "Oxford".equals(WidgetTestSupport.textOf(WIDGET_ID, R.id.location_name))
                && WidgetTestSupport.textOf(WIDGET_ID, R.id.temperature).matches(".*\\d.*"));
    }
}
