/*
 * Opens weather properties for one location, clicks its forecast row and picks a provider from the
 * dialog that opens. The dialog lists a default row first, then one row per entry of
 * WeatherManager.FORECAST_PROVIDERS, so dialog position 2 is FORECAST_PROVIDERS[1]. The pick is
 * checked on the location only after back is pressed and the screen is finishing.
 */
package yo.host.ui.weather;

import android.content.Intent;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import yo.app.R;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.weather.WeatherManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Weather properties of a location list its rows, the forecast row lists the forecast providers,
 * and the one picked is kept for the location.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherPropertiesActivityTest {
    @Test
    public void listsTheForecastProvidersAndKeepsTheChosenOne() {
        String id = "gn:2640729";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WeatherPropertiesActivity.class);
        intent.putExtra("extra_location_id", id);
        WeatherPropertiesActivity activity = Robolectric.buildActivity(WeatherPropertiesActivity.class, intent).setup().get();

        ListView properties = (ListView) activity.findViewById(R.id.weatherList);
        assertEquals("current, station, forecast", 3, properties.getAdapter().getCount());
        View forecastRow = properties.getAdapter().getView(2, null, properties);
        assertEquals("Weather forecast", ((TextView) forecastRow.findViewById(R.id.title)).getText().toString());
        // Passing the row's view and its position 2 runs the list's click listener as a tap on the
        // forecast row would.
        properties.performItemClick(forecastRow, 2, 2);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListView providers = dialog.getListView();
        ListAdapter adapter = providers.getAdapter();
        assertEquals("default and each forecast provider", 1 + WeatherManager.FORECAST_PROVIDERS.length, adapter.getCount());
        String chosen = WeatherManager.FORECAST_PROVIDERS[1];
        // Position 2 skips the default row at 0 and FORECAST_PROVIDERS[0] at 1.
        View row = adapter.getView(2, null, providers);
        assertEquals(WeatherManager.getProviderName(chosen), ((TextView) row.findViewById(R.id.title)).getText().toString());

        providers.performItemClick(row, 2, 2);
        // Picking a provider must also close the dialog.
        assertTrue(!dialog.isShowing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // The location is read after the screen has finished, so the check sees the provider in
        // force once the user leaves.
        assertEquals(chosen, LocationInfoCollection.geti().get(id).getForecastProviderId());
    }
}
