/*
 * Tests the location organizer started with two locations, Oxford as home and selected, and
 * London. The shared start() and layOut() helpers are also used by the search test in this
 * package. start() prepares the model and builds the activity from an intent with the server
 * script URL, id list, home id and selected id. layOut() forces a measure and layout so the
 * RecyclerView creates its rows. One test taps a row and checks the returned selection and id
 * list. The other opens the home header's menu through the private popupMenu field and follows its
 * properties item.
 */
package yo.host.ui.location.organizer;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import yo.app.R;
import yo.host.ui.location.properties.LocationPropertiesActivity;
import yo.lib.model.ModelTestSupport;
import yo.lib.model.server.YoServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The location organizer lists the locations it is given by name, and a tap on one closes it
 * with that location selected.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationOrganizerActivityTest {
    /** Each test starts the app again, and Picasso keeps the singleton of the first start */
    @After
    public void dropPicasso() {
        // Writes the private static field through reflection, so the next app start builds a new
        // Picasso instance.
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
    }

    @Test
    public void listsTheLocationsAndSelectsOne() throws Exception {
        LocationOrganizerActivity activity = start();
        // The RecyclerView creates no child views until it is measured and laid out.
        RecyclerView list = layOut(activity);
        assertEquals(2, list.getAdapter().getItemCount());
        // Rows follow the order of the ids passed in start(): Oxford, then London.
        assertEquals("Oxford", ((TextView) list.getChildAt(0).findViewById(R.id.location)).getText().toString());
        View london = list.getChildAt(1);
        assertEquals("London", ((TextView) london.findViewById(R.id.location)).getText().toString());

        // Clicking the row view itself selects the location and finishes the activity.
        london.performClick();
        assertTrue(activity.isFinishing());
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // gn:2643743 is London's id.
        assertEquals("gn:2643743", shadow.getResultIntent().getStringExtra("selectedId"));
        // The organizer returns the full id list, still in its original order.
        assertEquals(Arrays.asList("gn:2640729", "gn:2643743"), shadow.getResultIntent().getStringArrayListExtra("ids"));
    }

    @Test
    public void headerMenuOpensTheHomeProperties() throws Exception {
        LocationOrganizerActivity activity = start();
        // The info button sits in the geo_location header, not in a list row.
        activity.findViewById(R.id.geo_location).findViewById(R.id.info_button).performClick();
        // popupMenu is private, so it is read by reflection to reach the menu that the button
        // opened.
        Field popupField = LocationOrganizerActivity.class.getDeclaredField("popupMenu");
        popupField.setAccessible(true);
        Menu menu = ((PopupMenu) popupField.get(activity)).getMenu();
        // The header's menu hides the remove item, so the home location cannot be removed from
        // there.
        assertFalse(menu.findItem(R.id.remove).isVisible());
        // performIdentifierAction returns true when the menu's listener handled the item.
        assertTrue(menu.performIdentifierAction(R.id.properties, 0));
        Intent properties = shadowOf(activity).getNextStartedActivity();
        assertEquals(LocationPropertiesActivity.class.getName(), properties.getComponent().getClassName());
        // Properties open for the home id gn:2640729.
        assertEquals("gn:2640729", properties.getStringExtra("id"));
    }

    static LocationOrganizerActivity start() throws Exception {
        // The model is reset for each start; London's location info is then loaded explicitly so
        // its row can show a name.
        ModelTestSupport.setUp();
        ModelTestSupport.loadLocationInfo("gn:2643743");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocationOrganizerActivity.class);
        intent.putExtra("serverScriptUrl", YoServer.geti().getServerScriptUrl());
        // The id list goes in under "yo.app.ids", while the result hands it back under "ids".
        intent.putStringArrayListExtra("yo.app.ids", new ArrayList<String>(Arrays.asList("gn:2640729", "gn:2643743")));
        intent.putExtra("homeId", "gn:2640729");
        // Oxford starts as the selected location.
        intent.putExtra("selectedId", "gn:2640729");
        return Robolectric.buildActivity(LocationOrganizerActivity.class, intent).setup().get();
    }

    static RecyclerView layOut(LocationOrganizerActivity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.orginaizerList);
        // Measures with an exact size of 480 by 800 pixels, enough room for every row in these
        // tests to be laid out as a child.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Runs the binding work the layout posted, so the rows hold their text before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }
}
