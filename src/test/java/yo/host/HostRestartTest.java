package yo.host;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import com.squareup.picasso.Picasso;

import rs.lib.unit.UnitSystems;
import yo.app.R;
import yo.host.model.options.Options;
import yo.lib.model.ModelTestSupport;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.widget.WidgetTestSupport;
import yo.widget.small.MiniWidgetProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The first run picks Berlin as home, keeps Paris among the recents, picks metric units and puts
 * a widget on Paris; the app is started again on the options file that the first run saved. The
 * restarts share the first run's class loader (one native library a JVM), so the tests run in name
 * order and a restart drops what a new process would not hold.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HostRestartTest {
    /**
     * The widget is bound under the same id in the first run and in every restart.
     */
    private static final int WIDGET_ID = 9;
    /**
     * This is static so it lasts from a_ to the later tests, which run after it because the order
     * is by name. It stays null if a_ did not finish.
     */
    private static String savedOptions;

    /** Host as it starts again: the launcher still holds the widget, the files are the first run's, the memory is new */
    public static class RestartedHost extends Host {
        @Override
        public void onCreate() {
            // The launcher's binding is made again before Host.onCreate, so the widget is already
            // there when the host starts.
            bindWidget(this);
            try {
                // The first run's options must be on disk before super.onCreate runs.
                Files.write(new File(getFilesDir(), "options.json").toPath(), savedOptions.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            // what the first run loaded from the server, and Picasso's singleton, are gone with its process
            LocationInfoCollection.geti().remove("gn:2950159");
            LocationInfoCollection.geti().remove("gn:2988507");
            // Picasso's singleton is cleared so the restart builds a new one, as a new process
            // would.
            ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
            super.onCreate();
        }
    }

    /** The same restart, with Paris the place on screen when the first run's process went */
    public static class RestartedOnParis extends RestartedHost {
        @Override
        public void onCreate() {
            // The selection in the saved file is moved from home to Paris before the restart reads
            // it. This changes the shared savedOptions, so it has to stay in the last test by
            // name.
            savedOptions = savedOptions.replace("\"selectedId\":\"#home\"", "\"selectedId\":\"gn:2988507\"");
            super.onCreate();
        }
    }

    @BeforeClass
    public static void startServer() {
        WidgetTestSupport.startServer();
    }

    private static void bindWidget(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        AppWidgetProviderInfo provider = new AppWidgetProviderInfo();
        provider.provider = new ComponentName(context, MiniWidgetProvider.class);
        shadowOf(manager).addInstalledProvider(provider);
        shadowOf(manager).setAllowedToBindAppWidgets(true);
        manager.bindAppWidgetIdIfAllowed(WIDGET_ID, provider.provider);
    }

    @Test
    public void a_firstRunSavesTheOptions() throws Exception {
        Host host = Host.geti();
        LocationManager locations = host.getHostModel().getLocationManager();
        ModelTestSupport.loadLocationInfo("2950159");
        ModelTestSupport.loadLocationInfo("2988507");
        locations.putToRecents(Collections.singletonList("gn:2988507"));
        // The selection stays on the ID_HOME alias while home itself becomes Berlin; b_ checks
        // that both survive the restart.
        locations.selectLocation(Location.ID_HOME, true);
        locations.setHomeId("gn:2950159");
        locations.apply();
        UnitSystems.getInstance().setSystem("metric");
        Options.getMainThreadInstance().invalidate();
        bindWidget(host);
        // Configuring the widget on Paris is what puts "locationId" into the saved options.
        host.getWidgetManager().onWidgetConfigFinish2(host, 1, WIDGET_ID, new Intent().putExtra("selectedId", "gn:2988507"));

        File file = new File(host.getFilesDir(), "options.json");
        // The file is written some time after these calls, so the test waits until it holds both
        // the home id and the widget's place.
        WidgetTestSupport.runUntil(() -> read(file).contains("\"homeLocationId\":\"gn:2950159\"") && read(file).contains("\"locationId\":\"gn:2988507\""));
        savedOptions = read(file);
    }

    @Test
    @Config(application = RestartedHost.class)
    public void b_restartKeepsHomeRecentsAndUnits() {
        assertNotNull(savedOptions);
        LocationManager locations = Host.geti().getHostModel().getLocationManager();
        assertEquals("gn:2950159", locations.getHomeId());
        assertEquals(Location.ID_HOME, locations.getSelectedId());
        assertTrue(locations.getRecentLocations().contains("gn:2988507"));
        assertEquals("metric", UnitSystems.getInstance().getSystem().getId());
        assertEquals("Berlin", LocationInfoCollection.geti().get("gn:2950159").getName());
    }

    @Test
    @Config(application = RestartedHost.class)
    public void c_restartDrawsTheWidgetOnANonHomePlace() {
        assertNotNull(savedOptions);
        // Paris is not home, so seeing its name proves the widget's own location came back from
        // the file.
        WidgetTestSupport.runUntil(() -> "Paris".equals(WidgetTestSupport.textOf(WIDGET_ID, R.id.location_name)));
    }

    @Test
    @Config(application = RestartedOnParis.class)
    public void d_restartKeepsThePlaceOnScreen() {
        assertEquals("gn:2988507", Host.geti().getHostModel().getLocationManager().getSelectedId());
    }

    private static String read(File file) {
        try {
            // A missing file reads as empty, so runUntil keeps polling instead of failing.
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
