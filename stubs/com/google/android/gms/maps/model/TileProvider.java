// Stand-in for Google Maps' TileProvider (play-services-maps): the map asks it for the tile at x, y, zoom.
package com.google.android.gms.maps.model;

/**
 * No NO_TILE constant here, unlike Google Maps' TileProvider.
 */
public interface TileProvider {
    Tile getTile(int x, int y, int zoom);
}
