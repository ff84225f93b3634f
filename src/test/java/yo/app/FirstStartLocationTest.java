/*
 * Builds a Robolectric device with the location feature, the fine location permission granted, the
 * network provider enabled, and a fix at 48.85, 2.35 stamped with the current time, then opens the
 * main screen for a first start. It checks that the location manager resolves the home to the id
 * gn:2988507 and that the app model's location carries that same resolved id.
 */
package yo.app;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import yo.app.activity.MainActivity;
import yo.host.Host;
import yo.lib.model.location.LocationManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A first start on a phone with a location service: the app asks for the fine location
 * permission, which the user grants, and the place where the device is becomes home.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstStartLocationTest {
    @BeforeClass
    public static void startServer() throws Exception {
        MainScreen.startServer();
    }

    @Test
    public void firstStartMakesTheDeviceLocationHome() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Feature, permission and fix are all set before the screen opens, so the first start
        // finds them already in place.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager service = shadowOf(app.getSystemService(android.location.LocationManager.class));
        service.setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);
        Location fix = new Location(android.location.LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(48.85);
        fix.setLongitude(2.35);
        fix.setTime(System.currentTimeMillis());
        // The simulated fix becomes the network provider's last known location.
        service.simulateLocation(fix);

        MainScreen screen = MainScreen.open(new Intent(app, MainActivity.class));
        LocationManager locations = Host.geti().getHostModel().getLocationManager();
        assertEquals("Paris is home", "gn:2988507", locations.resolveHomeId());
        assertEquals("gn:2988507", screen.app.getModel().getLocation().getResolvedId());
    }
}
