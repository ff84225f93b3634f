/*
 * Identifies one radar tile request: tile coordinates and zoom taken from BaseTileParams, plus the
 * TimePeriod frame the tile belongs to. Two instances are equal only when both the coordinates and
 * the period match.
 */
package yo.lib.radar.tile;

import java.util.Locale;

import yo.lib.radar.tile.utils.BaseTileParams;

public class TileParams {
    private TimePeriod myTimePeriod;
    private BaseTileParams myBaseTileParams;

    public TileParams(BaseTileParams baseTileParams, TimePeriod period) {
        myTimePeriod = period;
        myBaseTileParams = baseTileParams;
    }

    public TileParams(int x, int y, int zoom, TimePeriod period) {
        this(new BaseTileParams(x, y, zoom), period);
    }

    public TimePeriod getTimePeriod() {
        return myTimePeriod;
    }

    public int getX() {
        return myBaseTileParams.getX();
    }

    public int getY() {
        return myBaseTileParams.getY();
    }

    public BaseTileParams getBaseTileParams() {
        return myBaseTileParams;
    }

    @Override
    public int hashCode() {
        return myBaseTileParams.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof TileParams) {
            TileParams another = (TileParams) o;
            return myBaseTileParams.equals(another.getBaseTileParams()) && myTimePeriod.equals(another.getTimePeriod());
        }
        return false;
    }

    @Override
    public String toString() {
        // Shows the coordinates with the period's formatted time rather than its raw value.
        return String.format(Locale.US, "%s, period=%s", myBaseTileParams, getTimePeriod().getFormatedTimeString());
    }

    public int getZoom() {
        return myBaseTileParams.getZoom();
    }
}
