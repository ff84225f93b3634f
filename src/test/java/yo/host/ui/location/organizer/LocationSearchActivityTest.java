/*
 * Tests how the organizer works with the location search screen, and how search handles a failed
 * info load. The first test reuses start() and layOut() from the organizer test. It starts search
 * from the add button and feeds it a "Paris" query answered by the local server. It returns the
 * first result, removes London through its row's menu, and checks the id list returned on back.
 * The second test opens search directly on a location that cannot be loaded and waits for the
 * error view and retry button. The server runs once per class, and Picasso's singleton is dropped
 * after each test because every test starts the app again.
 */
package yo.host.ui.location.organizer;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.support.v7.widget.PopupMenu;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.Arrays;

import yo.app.R;
import yo.lib.model.ModelTestSupport;
import yo.lib.model.server.YoServer;
import yo.server.WeatherServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yo.host.ui.location.organizer.LocationOrganizerActivityTest.layOut;
import static yo.host.ui.location.organizer.LocationOrganizerActivityTest.start;

/**
 * The location organizer adds a location that the location search finds on the server, and
 * removes one through its row's menu.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationSearchActivityTest {
    /** The app reads the location server's address when it starts, so the server runs before that */
    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and the server's actual URL is stored in the
        // property the app reads.
        System.setProperty(YoServer.SERVER_URL_PROPERTY, WeatherServer.start("127.0.0.1", 0).getUrl());
    }

    /** Each test starts the app again, and Picasso keeps the singleton of the first start */
    @After
    public void dropPicasso() {
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
    }

    @Test
    public void addsAFoundLocationAndRemovesOne() throws Exception {
        LocationOrganizerActivity activity = start();
        // The add button starts the location search for a result.
        activity.findViewById(R.id.fab).performClick();
        ShadowActivity.IntentForResult search = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LocationSearchActivity.class.getName(), search.intent.getComponent().getClassName());

        // Copies the search's own intent and adds the query under SearchManager.QUERY, as a search
        // submission would deliver it.
        Intent query = new Intent(search.intent).putExtra(SearchManager.QUERY, "Paris");
        LocationSearchActivity searchScreen = Robolectric.buildActivity(LocationSearchActivity.class, query).setup().get();
        final ListView results = (ListView) searchScreen.findViewById(R.id.search_list);
        // Results arrive from the server asynchronously, so the test polls until the list has at
        // least one.
        ModelTestSupport.runUntil(() -> results.getAdapter().getCount() > 0);
        results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
        ModelTestSupport.runUntil(searchScreen::isFinishing);
        Intent found = shadowOf(searchScreen).getResultIntent();
        // The first result for "Paris" comes back with the id gn:2988507.
        assertEquals("gn:2988507", found.getStringExtra("extraLocationId"));

        // Gives the search result to the organizer against the original request intent, which adds
        // the found location.
        shadowOf(activity).receiveResult(search.intent, Activity.RESULT_OK, found);
        // Lays the list out again so the new row exists as a child view.
        RecyclerView list = layOut(activity);
        // Three rows: Oxford, London and the added Paris.
        assertEquals(3, list.getAdapter().getItemCount());

        // London is found by its shown name rather than by position, since the new row changes
        // positions; it stays null if no row matches.
        View london = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.location);
            if ("London".equals(name.getText().toString())) london = list.getChildAt(i);
        }
        london.findViewById(R.id.info_button).performClick();
        // the support PopupMenu that the row opens has no shadow: its item is picked through its menu
        Field popupField = LocationOrganizerActivity.class.getDeclaredField("popupMenu");
        popupField.setAccessible(true);
        // The row's menu is kept in the organizer's private popupMenu field.
        PopupMenu menu = (PopupMenu) popupField.get(activity);
        // Unlike the home header's menu, a row's menu shows remove.
        assertTrue(menu.getMenu().findItem(R.id.remove).isVisible());
        // performIdentifierAction returns true when the menu's listener handled the item.
        assertTrue(menu.getMenu().performIdentifierAction(R.id.remove, 0));

        // Back finishes the organizer with the current id list as its result.
        activity.onBackPressed();
        // London is gone and Paris follows Oxford in the returned list.
        assertEquals(Arrays.asList("gn:2640729", "gn:2988507"), shadowOf(activity).getResultIntent().getStringArrayListExtra("ids"));
    }

    @Test
    public void offersARetryWhenTheLocationInfoFails() throws Exception {
        // The model is reset, since this test does not go through start().
        ModelTestSupport.setUp();
        // Opens search in ACTION_VIEW mode with a JSON location (geoname_id "1", named "Nowhere")
        // as its data and the location server's URL as an extra.
        Intent view = new Intent(RuntimeEnvironment.getApplication(), LocationSearchActivity.class).setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse("{\"geoname_id\":\"1\",\"name\":\"Nowhere\"}")).putExtra("extraServerUrl", YoServer.geti().locationServerUrl);
        LocationSearchActivity searchScreen = Robolectric.buildActivity(LocationSearchActivity.class, view).setup().get();
        View errorView = searchScreen.findViewById(R.id.errorView);
        // The location info for this id fails to load, and the test polls until the error view is
        // shown.
        ModelTestSupport.runUntil(errorView::isShown);
        // The retry button is shown along with the error.
        assertTrue(searchScreen.findViewById(R.id.retryButton).isShown());
    }

}
