/*
 * Drives one location's weather properties screen into its station list and back, against a local
 * weather server started once for the class. The properties screen's station row starts the
 * station list for a result, and the test builds that activity from the very intent it was given.
 * It waits for the list to fill from the server, then checks each station row's temperature
 * against the server's own formula for that station's place. Picking a row finishes the list with
 * a provider and station id, and handing that result back to the properties screen stores both on
 * the location.
 */
package yo.host.ui.location.properties;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import yo.app.R;
import yo.host.ui.weather.WeatherPropertiesActivity;
import yo.lib.model.ModelTestSupport;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherUtil;
import yo.server.WeatherServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The station row of a location's weather properties lists the weather stations near it from the
 * server, with each station's own current temperature, and the station picked is kept for the location.
 */
@RunWith(RobolectricTestRunner.class)
public class StationListActivityTest {
    /** The app reads the server's address when it starts, so the server runs before that */
    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the server take any free port; the URL it reports, port included, is the
        // value placed in the property.
        System.setProperty(YoServer.SERVER_URL_PROPERTY, WeatherServer.start("127.0.0.1", 0).getUrl());
    }

    @Test
    public void listsTheNearStationsAndKeepsThePickedOne() {
        String id = "gn:2640729";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WeatherPropertiesActivity.class);
        intent.putExtra("extra_location_id", id);
        WeatherPropertiesActivity properties = Robolectric.buildActivity(WeatherPropertiesActivity.class, intent).setup().get();
        ListView rows = (ListView) properties.findViewById(R.id.weatherList);
        // Row 1 is the station row, since the rows run current, station, forecast; the click must
        // start the station list for a result, not as a plain start.
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
        Intent stationsIntent = shadowOf(properties).getNextStartedActivityForResult().intent;
        assertEquals(StationListActivity.class.getName(), stationsIntent.getComponent().getClassName());

        StationListActivity stations = Robolectric.buildActivity(StationListActivity.class, stationsIntent).setup().get();
        final ListView list = (ListView) stations.findViewById(R.id.station_list);
        // Waits until the adapter holds more than the single Auto row, that is, until stations
        // from the server have arrived.
        ModelTestSupport.runUntil(() -> list.getAdapter().getCount() > 1);
        assertEquals("Auto and the three nearest stations", 4, list.getAdapter().getCount());
        assertEquals("Auto", text(row(list, 0), R.id.title));
        assertEquals("Airport Oxford Airport", text(row(list, 1), R.id.title));
        // Each row's temperature view stays hidden until that station's weather has loaded, so the
        // test waits for it to become visible.
        ModelTestSupport.runUntil(() -> row(list, 1).findViewById(R.id.temperature).getVisibility() == View.VISIBLE);
        assertTrue(text(row(list, 1), R.id.temperature).matches("-?\\d+°?"));
        assertTrue(text(row(list, 1), R.id.summary).startsWith("EGTK ("));
        // each station's row shows the weather of the station's own place
        long slot = 30 * 60 * 1000L;
        // Floors the current time to a whole half hour: with slot = 1,800,000 ms, any time from
        // 10:30:00 to 10:59:59 gives 10:30:00, and that moment is what WeatherServer.temperature
        // is asked for.
        long observed = System.currentTimeMillis() / slot * slot;
        for (int i = 1; i < 4; i++) {
            final int position = i;
            ModelTestSupport.runUntil(() -> row(list, position).findViewById(R.id.temperature).getVisibility() == View.VISIBLE);
            // The summary starts with the station's ICAO code followed by a space, as the EGTK
            // check above shows.
            String icao = text(row(list, i), R.id.summary).split(" ")[0];
            WeatherServer.Place place = WeatherServer.PLACES.stream().filter(p -> p.icao.equals(icao)).findFirst().get();
            // The ICAO code is the failure message, so a mismatch names the station it happened
            // at.
            assertEquals(icao, WeatherUtil.formatTemperature((float) WeatherServer.temperature(place, observed), false, false), text(row(list, i), R.id.temperature));
        }

        // Clicking row 1, the EGTK station, must finish the list with that station as its result.
        list.performItemClick(row(list, 1), 1, 1);
        assertTrue(stations.isFinishing());
        Intent picked = shadowOf(stations).getResultIntent();
        assertEquals("metar", picked.getStringExtra("extraProviderId"));
        assertEquals("EGTK", picked.getStringExtra("extraStationId"));

        // Robolectric delivers no results between activities by itself, so the list's result is
        // handed to the properties screen here; its handling is what writes the provider and
        // station read below.
        shadowOf(properties).receiveResult(stationsIntent, Activity.RESULT_OK, picked);
        LocationInfo info = LocationInfoCollection.geti().get(id);
        assertEquals("metar", info.getCurrentProviderId());
        assertEquals("EGTK", info.getStationInfo().getId());
    }

    /**
     * Builds a fresh view for the position instead of reading a child of the list, so it works
     * without layout and shows the adapter's current data.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Throws ClassCastException if the view with that id is not a TextView.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
