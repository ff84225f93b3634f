// Stand-in for Google Maps' TileOverlay (play-services-maps): an overlay on the map that keeps the tiles
// its provider gave until clearTileCache(), and asks again for the ones it lacks.
package com.google.android.gms.maps.model;

import java.util.HashMap;
import java.util.Map;

public final class TileOverlay {
    public interface Host {
        void onOverlayChanged(TileOverlay overlay);

        void onOverlayRemoved(TileOverlay overlay);
    }

    private final Host myHost;
    private final TileProvider myTileProvider;
    private final Map<String, Tile> myTiles = new HashMap<>();
    private boolean myVisible;

    public TileOverlay(Host host, TileOverlayOptions options) {
        myHost = host;
        myTileProvider = options.getTileProvider();
        myVisible = options.isVisible();
    }

    public boolean isVisible() {
        return myVisible;
    }

    public void setVisible(boolean visible) {
        myVisible = visible;
        myHost.onOverlayChanged(this);
    }

    public void remove() {
        myHost.onOverlayRemoved(this);
    }

    public synchronized void clearTileCache() {
        myTiles.clear();
        myHost.onOverlayChanged(this);
    }

    /**
     * The tile that the provider gave for x, y, zoom; a null answer is asked again next time.
     */
    public synchronized Tile getTile(int x, int y, int zoom) {
        String key = zoom + "/" + x + "/" + y;
        Tile tile = myTiles.get(key);
        if (tile == null && myTileProvider != null) {
            tile = myTileProvider.getTile(x, y, zoom);
            if (tile != null) {
                myTiles.put(key, tile);
            }
        }
        return tile;
    }
}
