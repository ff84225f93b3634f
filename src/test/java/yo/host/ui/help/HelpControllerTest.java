/*
 * Walks the main screen's help flow down to changing the location's forecast service. A local
 * weather server is started and its address is published before any activity starts. The test then
 * polls until the main fragment has its model and location info. From there it opens help, picks
 * the forecast row, opens the provider list from the page, and selects a provider other than the
 * current one. It ends by checking that the location now keeps that provider id.
 */
package yo.host.ui.help;

import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import yo.app.R;
import yo.app.activity.MainActivity;
import yo.app.activity.MainFragment;
import yo.lib.model.location.Location;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherManager;
import yo.server.WeatherServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Help on the main screen asks what happened; "Forecast doesn't come true" names the location's
 * forecast service, and the service changed from there is kept for the location.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpControllerTest {
    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system choose a free port, and the server's actual URL goes into the
        // property the server client reads.
        System.setProperty(YoServer.SERVER_URL_PROPERTY, WeatherServer.start("127.0.0.1", 0).getUrl());
    }

    @Test
    public void changesTheForecastServiceFromHelp() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainFragment fragment = (MainFragment) activity.getMainFragment();
        // Thirty-second wall-clock deadline for the model and location to load.
        long end = System.currentTimeMillis() + 30000;
        // Each pass advances the main looper's clock by 10 ms and then sleeps 5 ms of real time,
        // so background loading work can finish and post its results.
        while (fragment.getAppController().getModel() == null || fragment.getModel().getLocation().getInfo() == null) {
            if (System.currentTimeMillis() > end) fail("the main screen never got its location");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        Location location = fragment.getModel().getLocation();

        // the overflow menu's "Problem?" item
        fragment.openHelp();
        AlertDialog main = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = (ListView) main.findViewById(R.id.list);
        // Row 1 of the help list is the forecast row.
        View forecastRow = list.getAdapter().getView(1, null, list);
        assertEquals("Forecast doesn't come true", ((TextView) forecastRow.findViewById(R.id.title)).getText().toString());
        // The main help dialog shows the "Report issue" action section as well as the list.
        assertEquals(View.VISIBLE, main.findViewById(R.id.action_section).getVisibility());
        assertEquals("Report issue", ((TextView) main.findViewById(R.id.title)).getText().toString());
        // The row click replaces the main dialog with the forecast page, which becomes the latest
        // dialog.
        list.performItemClick(forecastRow, 1, 1);

        AlertDialog page = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(!main.isShowing());
        // Name of the provider in use before the change, expected in the page's location line.
        String before = WeatherManager.getForecastProviderName(location.getForecastProviderId());
        TextView locationText = (TextView) page.findViewById(R.id.location);
        // The location line reads "<location name>. Weather forecast: <provider name>".
        assertEquals(location.getInfo().getName() + ". Weather forecast: " + before, locationText.getText().toString());
        page.findViewById(R.id.button).performClick();

        // The provider chooser is a framework AlertDialog, not the support one used above.
        android.app.AlertDialog providers = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView providerList = providers.getListView();
        String[] ids = WeatherManager.FORECAST_PROVIDERS;
        // Takes the first provider id unless the location already uses it, in which case it takes
        // the second; for example, if the current id is ids[0], chosen is ids[1].
        String chosen = ids[0].equals(location.getForecastProviderId()) ? ids[1] : ids[0];
        // Stays -1 if no row's title matches the chosen provider's name.
        int position = -1;
        for (int i = 0; i < providerList.getAdapter().getCount(); i++) {
            TextView title = (TextView) providerList.getAdapter().getView(i, null, providerList).findViewById(R.id.title);
            // Rows are matched by their displayed provider name, since the adapter gives no ids;
            // if several rows match, the last one wins.
            if (WeatherManager.getProviderName(chosen).equals(title.getText().toString())) position = i;
        }
        providerList.performItemClick(providerList.getAdapter().getView(position, null, providerList), position, position);
        // Runs whatever the selection posted before the dialog and the location are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!providers.isShowing());
        // The chosen id has to be kept on the same Location object that was read before the
        // change.
        assertEquals(chosen, location.getForecastProviderId());
    }
}
