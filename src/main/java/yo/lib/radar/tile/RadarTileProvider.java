/*
 * Supplies tiles to a Google Maps tile overlay by wrapping each requested x, y and zoom with the
 * current time period and passing them to a TileAdapter. It returns null when no adapter is set or
 * the adapter throws.
 */
package yo.lib.radar.tile;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import yo.lib.radar.utils.Constants;
import yo.lib.radar.utils.Logger;

public class RadarTileProvider implements TileProvider {
    public static final String CACHE_KEY_FORMAT = "%d_%d";
    private static final String LOG_TAG = Constants.LOG_TAG + "::RadarTileProvider";
    private TileAdapter myTileAdapter;
    private TimePeriod myCurrentTimePeriod;

    public RadarTileProvider(TimePeriod currentTimePeriod, TileAdapter tileAdapter) {
        myCurrentTimePeriod = currentTimePeriod;
        myTileAdapter = tileAdapter;
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        Logger.v(LOG_TAG, "getTile: x=%d, y=%d, myZoom=%d, myTileAdapter=%s", x, y, zoom, myTileAdapter);
        Tile tile = null;
        if (myTileAdapter != null) {
            try {
                tile = myTileAdapter.getTile(new TileParams(x, y, zoom, myCurrentTimePeriod));
            } catch (Exception e) {
                Logger.e(LOG_TAG, "getTile: exception!!!", e);
            }
        }
        return tile;
    }

    public void setTileAdapter(TileAdapter tileAdapter) {
        myTileAdapter = tileAdapter;
    }

    public interface TileAdapter {
        Tile getTile(TileParams tParams);
    }


}
