/*
 * Stores the tile items for one time period and zoom in a sparse matrix indexed by tile x and y.
 * It also keeps an expected tile count and a loaded count. TileCache adds to the expected count
 * for each request batch, and loaded() compares the two counts. Every lookup creates a default
 * item when the cell is empty, so reads as well as writes fill the matrix. remove drops a cell and
 * lowers the counts.
 */
package yo.lib.radar.tile.cache;

import com.google.android.gms.maps.model.Tile;

import yo.lib.radar.tile.TileParams;
import yo.lib.radar.tile.utils.SparseMatrix;
import yo.lib.radar.utils.Constants;
import yo.lib.radar.utils.Logger;

/**
 * contains all tiles for the given TimePeriod and zoom
 */
public class TileOverlayItemContainer {
    public final String LOG_TAG = Constants.LOG_TAG + "::" + TileOverlayItemContainer.class.getSimpleName();
    private int myLoadedCount;
    /**
     * Expected number of tiles, set or increased by TileCache.updateCacheParams.
     */
    private int myTileCount;
    private final int myTileOverlaySize;
    private SparseMatrix<TileCacheItem> myTileMatrix;
    private final TileOverlayParams myParams;

    public TileOverlayItemContainer(int size, TileOverlayParams params) {
        myTileOverlaySize = size;
        myTileMatrix = new SparseMatrix<>();
        myParams = params;

    }

    public int getLoadedCount() {
        return myLoadedCount;
    }

    public int getCurrentTileCount() {
        return myTileCount;
    }

    public void setCurrentTileCount(int count) {
        myTileCount = count;
    }


    public synchronized void addCurrentTileCount(int count) {
        myTileCount += count;
    }

    public synchronized void addLoadedCount(int count) {
        myLoadedCount += count;
    }


    public boolean loaded() {
        // True once the loaded count reaches the expected count. With both at zero, as for a fresh
        // container from createTileCache, it is already true.
        return  myTileCount <= myLoadedCount;
    }

    @TileCacheItem.TileState
    public synchronized int getTileState(TileParams params) {
        return createOrGetTileCacheItem(params).getTileState();
    }

    public synchronized void setTile(TileParams tileParams, Tile tile) {
        createOrGetTileCacheItem(tileParams).setTile(tile);
    }

    public synchronized void setTileState(TileParams params, @TileCacheItem.TileState int state) {
        createOrGetTileCacheItem(params).setTileState(state);
    }

    synchronized TileCacheItem getTile(TileParams params) {
        return createOrGetTileCacheItem(params);
    }

    private TileCacheItem createOrGetTileCacheItem(TileParams params) {
        // Cells are keyed only by x and y, because period and zoom are fixed for the whole
        // container.
        TileCacheItem result = myTileMatrix.get(params.getX(), params.getY());
        if (result == null) {
            result = new TileCacheItem(params);
            myTileMatrix.put(params.getX(), params.getY(), result);
        }
        return result;
    }

    public synchronized void remove(TileCacheItem item) {
        TileCacheItem containerItem = myTileMatrix.get(item.getTileParams().getX(), item.getTileParams().getY());
        if (containerItem == null) {
            Logger.v(LOG_TAG, "remove: item %s NOT present", item);
            return;
        }
        myTileMatrix.remove(item.getTileParams().getX(), item.getTileParams().getY());
        // Neither count drops below zero, and the loaded count falls only if the removed item was
        // STATE_LOADED.
        if (myTileCount > 0) {
            --myTileCount;
        }
        if (myLoadedCount > 0 && containerItem.getTileState() == TileCacheItem.STATE_LOADED) {
            --myLoadedCount;
        }
    }
}
