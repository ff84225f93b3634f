/*
 * Pairs a TimePeriod with a zoom level so TileCache.createTileCache can build a container key.
 * toString prints the period's HH:mm text and the zoom, e.g. "14:30, zoom=5".
 */
package yo.lib.radar.tile;

import java.util.Locale;

public class TimePeriodRequestParams {
    private TimePeriod myTimePeriod;
    private int myZoom;

    public TimePeriodRequestParams(TimePeriod timePeriod, int zoom) {
        myTimePeriod = timePeriod;
        myZoom = zoom;
    }

    public TimePeriod getTimePeriod() {
        return myTimePeriod;
    }

    public int getZoom() {
        return myZoom;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%s, zoom=%d", myTimePeriod, myZoom);
    }
}
