// Stand-in for Google Maps' TileOverlayOptions (play-services-maps): the provider and visibility of a new overlay.
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {
    private TileProvider myTileProvider;
    private boolean myVisible = true;

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        myTileProvider = tileProvider;
        return this;
    }

    public TileOverlayOptions visible(boolean visible) {
        myVisible = visible;
        return this;
    }

    public TileProvider getTileProvider() {
        return myTileProvider;
    }

    public boolean isVisible() {
        return myVisible;
    }
}
