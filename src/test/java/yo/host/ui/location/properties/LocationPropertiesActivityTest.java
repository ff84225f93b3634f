/*
 * Tests two paths in location properties. The first renames location gn:2640729 through the rename
 * dialog. A name of only spaces leaves the dialog open, and a padded name is stored trimmed in
 * LocationInfoCollection. Back then returns RESULT_OK with the location id. The second sets up geo
 * location with a winter season override before opening the home location's properties. Its switch
 * must show geo location on, and back must leave the season override unchanged.
 */
package yo.host.ui.location.properties;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import yo.app.R;
import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.climate.SeasonMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Location properties rename the location; a blank name is refused, and back hands the location
 * id to the caller.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationPropertiesActivityTest {
    /** Each test starts the app again, and Picasso keeps the singleton of the first start */
    @After
    public void dropPicasso() {
        // Writes the private static field through reflection, so the next app start builds a new
        // Picasso instance.
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
    }

    @Test
    public void renamesTheLocation() {
        // gn:2640729 is the location whose current name is Oxford.
        String id = "gn:2640729";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocationPropertiesActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("canDelete", true);
        LocationPropertiesActivity activity = Robolectric.buildActivity(LocationPropertiesActivity.class, intent).setup().get();

        shadowOf(activity).clickMenuItem(R.id.action_rename);
        // Runs what the menu click posted, so the rename dialog exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = (EditText) dialog.findViewById(R.id.location_name);
        // The name field starts with the location's current name.
        assertEquals("Oxford", name.getText().toString());
        // Three spaces: a name that is blank once trimmed.
        name.setText("   ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button does not dismiss the dialog while the name is blank.
        assertTrue("a blank name keeps the dialog open", dialog.isShowing());
        // Leading and trailing spaces are trimmed, so " My town " is stored as "My town".
        name.setText(" My town ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!dialog.isShowing());
        // The new name is checked in the shared LocationInfoCollection, not only in the dialog.
        assertEquals("My town", LocationInfoCollection.geti().get(id).getName());

        activity.onBackPressed();
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The result carries the id of the location that was edited.
        assertEquals(id, shadow.getResultIntent().getStringExtra("id"));
    }

    @Test
    public void keepsTheSeasonOverrideOfTheCurrentLocation() {
        LocationManager locations = Host.getInstance().getHostModel().getLocationManager();
        // Geo location is enabled and given Oxford's id with a winter season override before the
        // screen opens.
        locations.setGeoLocationEnabled(true);
        locations.getGeoLocationInfo().setLocationId("gn:2640729");
        locations.getGeoLocationInfo().setSeasonId(SeasonMap.SEASON_WINTER);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocationPropertiesActivity.class);
        // Opens the home location by its ID_HOME id, together with the home flag extra.
        intent.putExtra("id", Location.ID_HOME);
        intent.putExtra("extra_is_home", true);
        LocationPropertiesActivity activity = Robolectric.buildActivity(LocationPropertiesActivity.class, intent).setup().get();
        // The geo location switch reflects the enabled geo location set above.
        assertTrue(((CompoundButton) activity.findViewById(R.id.switch_geo_location)).isChecked());

        activity.onBackPressed();
        // Closing the screen must not reset the season override set before it opened.
        assertEquals(SeasonMap.SEASON_WINTER, locations.getGeoLocationInfo().getSeasonId());
    }
}
