/*
 * Grants coarse location permission, enables the network provider in Robolectric's shadow location
 * manager, and wires a GoogleLocationMonitor into a LocationManager. A GeoLocationRequestTask is
 * then given a simulated fix, and the server lookup must map that fix to the place gn:2988507.
 * Turning geolocation on must then make that place the resolved home.
 */
package yo.lib.model.location.geo;

import android.Manifest;
import android.app.Application;
import android.location.Location;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

import yo.host.model.GoogleLocationMonitor;
import yo.lib.model.ModelTestSupport;
import yo.lib.model.location.LocationManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GeoLocationRequestTaskTest {

    @Before
    public void setUp() throws Exception {
        ModelTestSupport.setUp();
    }

    @After
    public void tearDown() {
        ModelTestSupport.settle();
    }

    @Test
    public void deviceLocationIsFoundAndBecomesHome() {
        Application app = RuntimeEnvironment.getApplication();
        // Permission and an enabled network provider come first, so the monitor can request
        // updates from that provider.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager service = shadowOf(app.getSystemService(android.location.LocationManager.class));
        service.setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);
        LocationManager manager = new LocationManager(app);
        // The monitor is built with the manager and then set on it, so each holds the other.
        GeoLocationMonitor monitor = new GoogleLocationMonitor(manager, app);
        manager.setGeoLocationMonitor(monitor);

        GeoLocationRequestTask task = new GeoLocationRequestTask(monitor);
        task.start();
        Location fix = new Location(android.location.LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(48.86);
        fix.setLongitude(2.35);
        fix.setTime(System.currentTimeMillis());
        // The fix is simulated after the task has started, so the task receives it; it is stamped
        // with the current time.
        service.simulateLocation(fix);
        ModelTestSupport.runUntil(task::isFinished);
        assertEquals("gn:2988507", task.locationInfo.getId());

        // with geolocation on, home is where the device is
        manager.setGeoLocationEnabled(true);
        // Home resolution happens asynchronously, so the looper is pumped until it names the
        // detected place.
        ModelTestSupport.runUntil(() -> "gn:2988507".equals(manager.resolveHomeId()));
        // Disposes the monitor before the test ends.
        monitor.dispose();
    }
}
