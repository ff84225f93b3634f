/*
 * Loads radar tiles for a time period and zoom, keeps their images and per-tile states in the
 * shared TileCache, and serves them to the map overlay and the touch handler. Both load methods
 * build Request objects for tiles that are not already loaded or loading, add them to
 * myRequestsToLoad, register them with the cache and pass them to RequestManager. Each finished
 * request calls onRequestFinished, which stores the image and state, raises the container's loaded
 * count, and reports progress, period completion and overall completion to the
 * TileManagerListener. getTile maps a tile's state to its cached image or to the loading or error
 * placeholder bytes. configureTileCache sets the zoom that isLoaded, getTileParams and
 * load(TileParams) use.
 */
package yo.lib.radar.tile;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import yo.lib.radar.tile.cache.TileCache;
import yo.lib.radar.tile.cache.TileCacheItem;
import yo.lib.radar.tile.cache.TileOverlayItemContainer;
import yo.lib.radar.tile.request.Request;
import yo.lib.radar.tile.request.RequestManager;
import yo.lib.radar.tile.utils.BaseTileParams;
import yo.lib.radar.tile.utils.TileRect;
import yo.lib.radar.tile.utils.TileUtils;
import yo.lib.radar.utils.Constants;
import yo.lib.radar.utils.Logger;

public class TileManager implements MapTouchInterceptionListenerImpl.MapTouchTileProvider, RadarTileProvider.TileAdapter, Request.RequestListener {
    private static final String LOG_TAG = Constants.LOG_TAG + "::TileManager";
    private final RequestManager myRequestManager = new RequestManager();
    /**
     * Posts listener callbacks to the main looper; onLoadedTimePeriod is the one listener call
     * made directly on the thread that runs onRequestFinished.
     */
    private final Handler myCallbackHandler = new Handler(Looper.getMainLooper());
    private TileCache myTileCache = TileCache.geti();
    /**
     * Zoom set by configureTileCache. It selects the container for isLoaded and getTileParams,
     * replaces the tile's own zoom in load(TileParams), and gates completion callbacks in
     * onRequestFinished.
     */
    private int myZoom;
    /**
     * Requests sent since the request manager last reported none outstanding; it is the
     * denominator of the progress percentage.
     */
    private int myRequestsToLoad;
    private TileManagerListener myListener;
    /**
     * Bytes that getTile hands out while a tile is loading; myErrorTileImage plays the same part
     * for failed tiles.
     */
    private byte[] myLoadingTileImage;
    private byte[] myErrorTileImage;
    /**
     * Tile count of the region most recently scanned by getTileRequestsForPeriod, read by load's
     * memory estimate.
     */
    private long myTilesPerVisibleRegion;

    public boolean isLoaded(TimePeriod period) {
        TileOverlayItemContainer overlayContainer = myTileCache.getTileOverlayItems(period, myZoom);
        boolean result = overlayContainer != null && overlayContainer.loaded();
        return result;
    }

    public void setLoadingTileImage(byte[] image) {
        myLoadingTileImage = image;
    }

    public void setErrorTileImage(byte[] image) {
        myErrorTileImage = image;
    }

    public void configureTileCache(int zoomLevel) {
        Logger.v(LOG_TAG, "configureTileCache: zoomLevel=%d", zoomLevel);
        myZoom = zoomLevel;

    }

    public void cancelTileRequests() {
        myRequestManager.cancelAll();
    }

    public void setListener(TileManagerListener listener) {
        myListener = listener;
    }

    @Override
    public Tile getTile(TileParams tParams) {
        Tile result = null;
        // A container is expected for the tile. Error and loading states get placeholder bytes,
        // loaded returns the cached Tile, and any other state, or a loaded state with no cached
        // Tile, yields null.
        TileOverlayItemContainer container = myTileCache.getTileOverlayItems(tParams);
        int tileState = container.getTileState(tParams);
        Tile tile = myTileCache.getTile(tParams);
        Logger.v(LOG_TAG, "getTile: tile %s, state=%d, hasTile=%b", tParams.toString(), tileState, tile != null);
        switch (tileState) {
            // error
            case TileCacheItem.STATE_ERROR:
                result = new Tile(Constants.TILE_SIZE, Constants.TILE_SIZE, myErrorTileImage);
                break;
            // loading
            case TileCacheItem.STATE_LOADING:
                result = new Tile(Constants.TILE_SIZE, Constants.TILE_SIZE, myLoadingTileImage);
                break;
            // loaded
            case TileCacheItem.STATE_LOADED:
                if (tile != null) {
                    result = tile;
                }
                break;
            default:
                break;
        }

        return result;
    }

    @Override
    public FullTileParams getTileParams(LatLng position, TimePeriod period, VisibleRegion visibleRegion) {
        FullTileParams fullTileParams = null;
        // Returns null when the period has no container at myZoom or the position maps to no tile;
        // otherwise it pairs the touched tile with its current state.
        TileOverlayItemContainer container = myTileCache.getTileOverlayItems(period, myZoom);
        if (container != null) {
            BaseTileParams baseTileParams = TileUtils.getBaseTileParams(position, visibleRegion, myZoom);
            if (baseTileParams != null) {
                TileParams tileParams = new TileParams(baseTileParams, period);
                if (tileParams != null) {
                    fullTileParams = new FullTileParams(tileParams, container.getTileState(tileParams));
                }
            }
        }
        return fullTileParams;
    }

    @Override
    public void onRequestFinished(boolean success, Request request) {
        Logger.v(LOG_TAG, "onRequestFinished: success=%b, %s, currentZoom=%d", success, request, myZoom);
        // A null result becomes an empty array, so a Tile can still be built and stored for a
        // failed request.
        byte[] tileImage = request.getResult() != null ? request.getResult() : new byte[]{};
        TileParams tileParams = request.getTileParams();

        // Responses for a period and zoom whose cache no longer exists are dropped before anything
        // is stored.
        if (!myTileCache.hasCacheFor(tileParams.getTimePeriod(), tileParams.getZoom())) {
            return;
        }

        // Completion events are reported only when the response's zoom matches the zoom configured
        // now.
        final boolean isCurrentZoom = tileParams.getZoom() == myZoom;

        Tile tile = new Tile(Constants.TILE_SIZE, Constants.TILE_SIZE, tileImage);
        myTileCache.setTile(tileParams, tile);

        // The count of outstanding requests is read once and captured by the posted runnable; with
        // myRequestsToLoad 10 and 4 left, progress is round(100 × 6 / 10) = 60.
        final int requestCount = myRequestManager.getRequestCount();
        if (myListener != null) {
            myCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    myListener.onLoadingProgress(Math.round(100.0f * (myRequestsToLoad - requestCount) / myRequestsToLoad));
                }
            });
        }
        TileOverlayItemContainer container = myTileCache.getTileOverlayItems(tileParams);
        if (container == null) {
            Logger.v(LOG_TAG, "onRequestFinished: no such item container in cache!");
            return;
        }

        // The count rises for failures as well as successes.
        container.addLoadedCount(1);

        // 2 = loaded, 3 = error
        int tileLoadingState = success ? TileCacheItem.STATE_LOADED : TileCacheItem.STATE_ERROR;
        container.setTileState(tileParams, tileLoadingState);

        Logger.v(LOG_TAG, "onRequestFinished: loadedCount=%d, expectedCount=%d, totalRequestLeft=%d", container.getLoadedCount(), container.getCurrentTileCount(), requestCount);
        // Period completion reaches the listener directly, while progress and finished callbacks
        // are posted.
        if (container.loaded()) {
            Logger.v(LOG_TAG, "onRequestFinished: finished loading period");
            if (myListener != null && isCurrentZoom) {
                myListener.onLoadedTimePeriod(new TimePeriodRequestParams(request.getTileParams().getTimePeriod(), request.getTileParams().getZoom()));
            }
        }

        // With no requests outstanding the batch is done, and the counter resets so the next
        // batch's progress is measured against its own size.
        if (requestCount == 0) {
            Logger.v(LOG_TAG, "onRequestFinished: all loading finished.");
            myRequestsToLoad = 0;
            if (myListener != null && isCurrentZoom) {
                myCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        myListener.onLoadingFinished();
                    }
                });
            }
        }
    }

    public boolean load(TileParams tile) {
        Logger.v(LOG_TAG, "load: tile=%s", tile);
        TimePeriod objTime = tile.getTimePeriod();

        // Creating the cache first makes the container lookup below possible, and that container
        // is then used without a null check.
        myTileCache.createTileCache(tile);
        TileOverlayItemContainer tileOverlayItems = myTileCache.getTileOverlayItems(tile);
        int tileState = tileOverlayItems.getTileState(tile);
        // already loaded (2) or loading (1)
        if (tileState == TileCacheItem.STATE_LOADED || tileState == TileCacheItem.STATE_LOADING) {
            Logger.v(LOG_TAG, "getTileRequestsForPeriod: skipping tile x=%d,y=%d, state=%d", tile.getX(), tile.getY(), tileState);
            // A skipped tile still ends in onLoadingFinished, since no response will arrive for
            // it.
            myCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    myListener.onLoadingFinished();
                }
            });
            return false;
        }

        // The request uses myZoom, not the passed tile's zoom.
        Request request = new Request(new TileParams(tile.getX(), tile.getY(), myZoom, objTime));
        request.setListener(this);
        List<Request> requests = Collections.singletonList(request);
        myRequestsToLoad += requests.size();
        // Requests are registered with the cache before they are sent, so registration comes
        // before any response callback.
        myTileCache.updateCacheParams(requests);
        myRequestManager.sendRequestGroup(requests);

        return true;
    }

    public void load(TimePeriodRequestParams timePeriodParams, VisibleRegion visibleRegion) {
        Logger.v(LOG_TAG, "load: params=%s", timePeriodParams);
        List<Request> requests = new ArrayList<>();
        myTileCache.createTileCache(timePeriodParams);
        getTileRequestsForPeriod(timePeriodParams.getTimePeriod(), timePeriodParams.getZoom(), visibleRegion, requests);
        Logger.v(LOG_TAG, "load: requests to load=%d", requests.size());

        // An empty scan means every visible tile is loaded or loading, so onLoadingFinished is
        // posted here because this batch has no response to trigger it.
        if (requests.isEmpty()) {
            myCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    myListener.onLoadingFinished();
                }
            });
        } else {

            // Estimates needs from myTilesPerVisibleRegion, which the scan above has just set: 6
            // visible tiles give 24 × TILE_SIZE², so free heap (max minus total) at or below 48 ×
            // TILE_SIZE², or at or below 12 × the cached tile count, triggers the cleanup.
            long maxMemory = Runtime.getRuntime().maxMemory();
            long totalMemory = Runtime.getRuntime().totalMemory();
            long memoryAllocationCount = 4L * Constants.TILE_SIZE * Constants.TILE_SIZE * myTilesPerVisibleRegion;
            long cacheTilesMemory = 4L * 3L * myTileCache.getTileCount();

            if ((maxMemory - totalMemory <= 2 * memoryAllocationCount) || (maxMemory - totalMemory <= cacheTilesMemory)) {
                Logger.v(LOG_TAG, "load: freeing memory from redundant tiles.");
                freeMemory();
                System.gc();
                // The scan is redone, so tiles whose images were freed, still marked loaded but
                // with no cached Tile, are scheduled again.
                requests.clear();
                getTileRequestsForPeriod(timePeriodParams.getTimePeriod(), timePeriodParams.getZoom(), visibleRegion, requests);
                Logger.v(LOG_TAG, "load: requests to load=%d after memory cleanup", requests.size());
            }

            myRequestsToLoad += requests.size();
            myTileCache.updateCacheParams(requests);
            myRequestManager.sendRequestGroup(requests);
        }
    }

    private void freeMemory() {
        Logger.v(LOG_TAG, "freeMemory");
        myTileCache.freeMemory();
    }

    public void clear() {
        Logger.v(LOG_TAG, "clear");
        myTileCache.clear();
    }

    /**
     * Multiplies the inclusive column span by the inclusive row span, with rows running north to
     * south; NE x=5, SW x=3, SW y=8, NE y=7 gives 3 × 2 = 6.
     */
    private long getTilesPerVisibleRegion(TileRect tileRect) {
        long tilesPerVisibleRegion = 1L;
        tilesPerVisibleRegion *= tileRect.getNorthEastTile().getX() - tileRect.getSouthWestTile().getX() + 1;
        tilesPerVisibleRegion *= tileRect.getSouthWestTile().getY() - tileRect.getNorthEastTile().getY() + 1;
        return tilesPerVisibleRegion;
    }

    /**
     * Walks columns west to east and rows north to south, appending a request for each tile not
     * skipped below; when the period has no container, every tile in the rectangle is requested.
     */
    private void getTileRequestsForPeriod(TimePeriod period, int zoom, VisibleRegion visibleRegion, List<Request> requests) {
        Logger.v(LOG_TAG, "getTileRequestsForPeriod: period=%s, zoom=%d", period.getFormatedTimeString(), zoom);
        TileRect tileRect = TileUtils.getTileRect(visibleRegion, zoom);
        BaseTileParams northEastTile = tileRect.getNorthEastTile();
        BaseTileParams southWestTile = tileRect.getSouthWestTile();

        myTilesPerVisibleRegion = getTilesPerVisibleRegion(tileRect);
        Logger.v(LOG_TAG, "getTileRequestsForPeriod: visible region tile count=%d northEastTileNumber x=%d,y=%d southWestTileNumber x=%d,y=%d",
                myTilesPerVisibleRegion, northEastTile.getX(), northEastTile.getY(), southWestTile.getX(), southWestTile.getY());
        TileOverlayItemContainer tileOverlays = myTileCache.getTileOverlayItems(period, zoom);
        for (int x = southWestTile.getX(); x <= northEastTile.getX(); x++) {
            for (int y = northEastTile.getY(); y <= southWestTile.getY(); y++) {
                Logger.v(LOG_TAG, "getTileRequestsForPeriod: checking tile cache x=%d, y=%d", x, y);
                if (tileOverlays != null) {
                    TileParams tileParams = new TileParams(x, y, zoom, period);
                    int tileState = tileOverlays.getTileState(tileParams);
                    // A tile marked loaded but with no cached Tile is requested again, as are
                    // error and unknown states.
                    Tile tile = myTileCache.getTile(tileParams);
                    // skip tiles already loaded (2) or still loading (1)
                    if ((tileState == TileCacheItem.STATE_LOADED && tile != null) || tileState == TileCacheItem.STATE_LOADING) {
                        Logger.v(LOG_TAG, "getTileRequestsForPeriod: skipping tile x=%d,y=%d, state=%d", x, y, tileState);
                        continue;
                    }
                }
                Logger.v(LOG_TAG, "getTileRequestsForPeriod: scheduling download ...");
                Request request = new Request(new TileParams(x, y, zoom, period));
                request.setListener(this);
                requests.add(request);
            }
        }
    }

    public RequestManager getRequestManager() {
        return myRequestManager;
    }

    public void createCache(TimePeriodRequestParams timePeriodRequestParams) {
        Logger.v(LOG_TAG, "createCache: params=%s", timePeriodRequestParams);
        myTileCache.createTileCache(timePeriodRequestParams);
    }

    public int getTileCount() {
        return myTileCache.getTileCount();
    }

    /**
     * Reports progress as a 0 to 100 percentage, completion of one period at the configured zoom,
     * and completion of all outstanding requests.
     */
    public interface TileManagerListener {
        void onLoadingFinished();

        void onLoadedTimePeriod(TimePeriodRequestParams timePeriod);

        void onLoadingProgress(int progress);
    }
}
