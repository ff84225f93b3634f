/*
 * Opens the landscape organizer the way the location properties screen does, then checks its grid
 * against the host model's favorite landscapes. A tap on the second cell has to finish the
 * organizer with RESULT_OK and that landscape's id. Because the organizer is built from the
 * captured request intent, it receives whatever the properties screen put there.
 */
package yo.host.ui.landscape;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import yo.app.R;
import yo.host.Host;
import yo.host.ui.location.properties.LocationPropertiesActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The landscape organizer, opened from a location's properties, lists the app's landscapes and a
 * tap on one hands it back to the caller.
 */
@RunWith(RobolectricTestRunner.class)
public class LandscapeOrganizerActivityTest {
    @Test
    public void listsTheLandscapesAndOpensOne() {
        Intent properties = new Intent(RuntimeEnvironment.getApplication(), LocationPropertiesActivity.class);
        // The properties screen is opened for location id gn:2640729.
        properties.putExtra("id", "gn:2640729");
        LocationPropertiesActivity caller = Robolectric.buildActivity(LocationPropertiesActivity.class, properties).setup().get();
        // Tapping the label starts the organizer for a result; that intent is only recorded here.
        caller.findViewById(R.id.landscape_label).performClick();
        Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;
        assertEquals(LandscapeOrganizerActivity.class.getName(), intent.getComponent().getClassName());

        LandscapeOrganizerActivity activity = Robolectric.buildActivity(LandscapeOrganizerActivity.class, intent).setup().get();
        // Lets the organizer run any work it posted while loading its grid.
        shadowOf(Looper.getMainLooper()).idle();

        // The expected grid contents come from the favorite landscapes in the host model.
        List<String> ids = Host.getInstance().getHostModel().getFavoriteLandscapes().getIds();
        // At least two favorites are needed, since the test taps index 1.
        assertTrue(ids.size() >= 2);
        GridView grid = (GridView) activity.findViewById(R.id.grid);
        // One grid cell per favorite landscape id.
        assertEquals(ids.size(), grid.getAdapter().getCount());
        View second = grid.getAdapter().getView(1, null, grid);
        // Passes the adapter's own item id, as a real tap on the grid would.
        grid.performItemClick(second, 1, grid.getAdapter().getItemId(1));

        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The returned id is the favorite at the tapped position, so the grid order follows the
        // favorites' order.
        assertEquals(ids.get(1), shadow.getResultIntent().getStringExtra("selectedLandscapeId"));
    }
}
