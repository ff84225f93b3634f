/*
 * Pairs a tile's coordinates and time period, copied from an existing TileParams, with a
 * changeable integer load state that TileManager fills from the cache container so touch handling
 * can tell error tiles apart.
 */
package yo.lib.radar.tile;

import java.util.Locale;

public class FullTileParams extends TileParams {
    private int myState = 0;

    public FullTileParams(TileParams params, int state) {
        super(params.getBaseTileParams(), params.getTimePeriod());
        myState = state;
    }

    public int getState() {
        return myState;
    }

    public void setState(int state) {
        myState = state;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "x=%d, y=%d, state=%d, period=%s", getX(), getY(), getState(), getTimePeriod().getFormatedTimeString());
    }
}
