/*
 * Records the time period and zoom that a TileOverlayItemContainer was created for. TileCache
 * builds one alongside each new container.
 */
package yo.lib.radar.tile.cache;

import yo.lib.radar.tile.TimePeriod;

public class TileOverlayParams {
    private TimePeriod myTimePeriod;
    private int myZoom;

    public TileOverlayParams(TimePeriod timePeriod, int zoom) {
        myTimePeriod = timePeriod;
        myZoom = zoom;
    }

    public TimePeriod getTimePeriod() {
        return myTimePeriod;
    }

    public int getZoom() {
        return myZoom;
    }
}
