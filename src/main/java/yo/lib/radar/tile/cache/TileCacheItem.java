/*
 * Holds one tile's parameters, its Tile, a load state and the time of its last read. Equality and
 * hash come only from TileParams, so TileCache's access set treats two items for the same tile as
 * one.
 */
package yo.lib.radar.tile.cache;

import android.support.annotation.IntDef;

import com.google.android.gms.maps.model.Tile;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import yo.lib.radar.tile.TileParams;

public class TileCacheItem {
    public static final int STATE_DEFAULT = 0;
    public static final int STATE_LOADING = 1;
    public static final int STATE_LOADED = 2;
    public static final int STATE_ERROR = 3;
    /**
     * Set by TileCache.getTile on each read; freeMemory evicts the items with the smallest values.
     */
    private long myTimestamp;

    /**
     * A source-only annotation that lets lint check that ints passed as states are one of the four
     * constants. It has no effect at runtime.
     */
    @IntDef(value = {STATE_DEFAULT, STATE_LOADING, STATE_LOADED, STATE_ERROR})
    @Retention(RetentionPolicy.SOURCE)
    public @interface TileState {
    }

    private int myTileState = STATE_DEFAULT;
    private Tile myTile;
    private TileParams myTileParams;

    public TileCacheItem(TileParams params) {
        myTileParams = params;
    }

    public int getTileState() {
        return myTileState;
    }

    public void setTileState(int state) {
        myTileState = state;
    }

    public TileParams getTileParams() {
        return myTileParams;
    }

    @Override
    public int hashCode() {
        return myTileParams.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // Null or non-TileCacheItem arguments compare unequal; otherwise only the tile parameters
        // decide.
        return ((this == o) ? true :
                (o instanceof TileCacheItem) ? myTileParams.equals(((TileCacheItem) o).getTileParams()) :
                        false);
    }

    @Override
    public String toString() {
        return String.format("item: %s", myTileParams);
    }

    public Tile getTile() {
        return myTile;
    }

    public void setTile(Tile tile) {
        myTile = tile;
    }

    public long getTimestamp() {

        return myTimestamp;
    }

    public void setTimestamp(long timestamp) {
        myTimestamp = timestamp;
    }
}
