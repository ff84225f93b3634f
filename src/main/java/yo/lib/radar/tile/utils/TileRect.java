/*
 * Holds the two corner tiles of a map view, as TileUtils.getTileRect derives them from the visible
 * bounds. Both are stored exactly as given, without checks.
 */
package yo.lib.radar.tile.utils;

public class TileRect {

    private BaseTileParams myNorthEastTile;
    private BaseTileParams mySouthWestTile;

    public TileRect(BaseTileParams northEastTile, BaseTileParams southWestTile) {
        myNorthEastTile = northEastTile;
        mySouthWestTile = southWestTile;
    }

    public BaseTileParams getNorthEastTile() {
        return myNorthEastTile;
    }

    public BaseTileParams getSouthWestTile() {
        return mySouthWestTile;
    }

}
