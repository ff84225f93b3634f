/*
 * Wraps a map TileOverlay together with a needsReset flag, which the controller sets when a hidden
 * frame finishes loading and clears once its tile cache is cleared.
 */
package yo.lib.radar.tile;

import com.google.android.gms.maps.model.TileOverlay;

public class TileOverlayWrapper {
    private TileOverlay myTileOverlay;
    private boolean myNeedsReset;

    public TileOverlayWrapper(TileOverlay tileOverlay) {
        myTileOverlay = tileOverlay;
    }

    public TileOverlay getTileOverlay() {
        return myTileOverlay;
    }

    /**
     * Touches the map overlay only when the visibility actually changes.
     */
    public void setVisible(boolean visible) {
        if (myTileOverlay.isVisible() != visible) {
            myTileOverlay.setVisible(visible);
        }
    }

    public void removeItselfFromMap() {
        myTileOverlay.remove();
    }

    public void clearTileCache() {
        myTileOverlay.clearTileCache();
    }

    public void setNeedsReset(boolean needsReset) {
        myNeedsReset = needsReset;
    }

    public boolean isNeedsReset() {
        return myNeedsReset;
    }

    public boolean isVisible() {
        return myTileOverlay.isVisible();
    }
}
