package yo.lib.radar.tile.utils;

import android.support.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public class TileUtils {

    public static class BoundingBox {
        public double north; // top lat
        public double south; // bottom lat
        public double east; // right lon
        public double west; // left lon
    }

    public static TileRect getTileRect(VisibleRegion visibleRegion, int zoom) {
        LatLngBounds latLngBounds = visibleRegion.latLngBounds;
        LatLng northEastPoint = latLngBounds.northeast;
        LatLng southWestPoint = latLngBounds.southwest;
        BaseTileParams northEastTile = getTileNumber(northEastPoint.latitude, northEastPoint.longitude, zoom);
        BaseTileParams southWestTile = getTileNumber(southWestPoint.latitude, southWestPoint.longitude, zoom);
        return new TileRect(northEastTile, southWestTile);
    }

    /**
     * Returns the coordinate of the tile on the left.
     *
     * @param x    X coordinate of tile in slippy coordinates.
     * @param zoom Zoom level.
     * @return Longitude of the left of tile.
     */
    static double tile2lon(int x, int zoom) {
        return x / Math.pow(2.0d, zoom) * 360.0d - 180.0d;
    }

    /**
     * Returns the coordinate of the tile on the top.
     *
     * @param y    Y coordinate of tile in slippy coordinates.
     * @param zoom Zoom level.
     * @return Latitude of the top of tile.
     */
    static double tile2lat(int y, int zoom) {
        double n = Math.PI - (2.0d * Math.PI * y) / Math.pow(2.0d, zoom);
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    /**
     * this gets the bounding box given the x, y, and zoom
     *
     * @param x    X coordinate of tile in slippy coordinates.
     * @param y    Y coordinate of tile in slippy coordinates.
     * @param zoom Zoom level.
     * @return Returns the bounding box of the tile.
     */
    static public BoundingBox tile2boundingBox(int x, int y, int zoom) {
        BoundingBox bb = new BoundingBox();
        bb.north = tile2lat(y, zoom);
        // y grows southward, so row y+1's top is this tile's bottom edge.
        bb.south = tile2lat(y + 1, zoom);
        bb.west = tile2lon(x, zoom);
        bb.east = tile2lon(x + 1, zoom);
        return bb;
    }

    /**
     * This converts a lat, lon, and zoom to tile x and y
     *
     * @param lat  The Latitude of the point to convert
     * @param lon  The Longitude of the point to convert
     * @param zoom The Zoom of the tile the point is located.
     */
    static public BaseTileParams getTileNumber(final double lat, final double lon, final int zoom) {
        // At zoom 2, lon 0 gives (180/360)*4 = 2; results are clamped to 0..2^zoom-1 so poles and
        // lon 180 stay in range.
        int xtile = (int)Math.floor( (lon + 180) / 360 * (1<<zoom) ) ;
        // Latitudes beyond the Mercator limit give out-of-range values that the clamping below
        // pulls to the edge rows.
        int ytile = (int)Math.floor( (1 - Math.log(Math.tan(Math.toRadians(lat)) + 1 / Math.cos(Math.toRadians(lat))) / Math.PI) / 2 * (1<<zoom) ) ;
        if (xtile < 0)
            xtile=0;
        if (xtile >= (1<<zoom))
            xtile=((1<<zoom)-1);
        if (ytile < 0)
            ytile=0;
        if (ytile >= (1<<zoom))
            ytile=((1<<zoom)-1);
        return new BaseTileParams(xtile, ytile, zoom);
    }

    /**
     * Number of tiles along one axis, for example 2^3 = 8.
     */
    public static int getTileOverlaSize(int zoom) {
        return (int)Math.round(Math.pow(2.0, zoom));
    }

    /**
     * Returns whole zoom levels of a given zoom, such as 9.5.
     *
     * @param zoom Map zoom level.
     * @return Zoom level without decimals.
     */
    public static int roundedZoom(float zoom) {
        // Casts toward zero, so 9.5 gives 9.
        return (int) zoom;
    }

    @Nullable
    public static BaseTileParams isGeoPointBelongsToTile(LatLng geoPoint, int x, int y, int zoom) {
        BoundingBox boundingBox = tile2boundingBox(x, y, zoom);
        LatLngBounds latLngBounds = new LatLngBounds(new LatLng(boundingBox.south, boundingBox.west),
                new LatLng(boundingBox.north, boundingBox.east));
        return (latLngBounds.contains(geoPoint)) ? new BaseTileParams(x, y, zoom) : null;
    }

    @Nullable
    public static BaseTileParams getBaseTileParams(LatLng point, VisibleRegion visibleRegion, int zoom) {
        BaseTileParams result = null;
        TileRect tileRect = getTileRect(visibleRegion, zoom);
        BaseTileParams northEastTile = tileRect.getNorthEastTile();
        BaseTileParams southWestTile = tileRect.getSouthWestTile();
        // Scans x west to east and y north to south across the visible tiles, returning the first
        // tile containing the point or null.
        for (int x = southWestTile.myX; x <= northEastTile.myX; x++) {
            for (int y = northEastTile.myY; y <= southWestTile.myY; y++) {
                result = isGeoPointBelongsToTile(point, x, y, zoom);
                if (result != null) {
                    return result;
                }
            }
        }
        return result;
    }
}
