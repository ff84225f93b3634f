/*
 * Keeps radar tiles in memory, grouped by time period and zoom, with each group in a
 * TileOverlayItemContainer found by a string key. Request batches register their tiles as loading
 * through updateCacheParams, and loaded tiles arrive through setTile. getTile stamps each read and
 * records the item in a set; freeMemory uses that set to drop the least recently read half. A
 * ten-minute window begun by setInitialTime decides whether cached data survives, clearWhenExpired
 * schedules a wipe at the window's end, and cancelClear withdraws it.
 */
package yo.lib.radar.tile.cache;

import android.support.annotation.Nullable;

import com.google.android.gms.maps.model.Tile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.Timer;

import yo.lib.radar.tile.TileParams;
import yo.lib.radar.tile.TimePeriod;
import yo.lib.radar.tile.TimePeriodRequestParams;
import yo.lib.radar.tile.request.Request;
import yo.lib.radar.tile.utils.TileUtils;
import yo.lib.radar.utils.Constants;
import yo.lib.radar.utils.Logger;

public class TileCache {
    private static final String LOG_TAG = Constants.LOG_TAG + "::" + TileCache.class.getSimpleName();
    public static final String TILE_CACHE_KEY_FORMAT = "%s_%d";
    // duration of the cache for the same timestamp
    public static final long TILE_CACHE_KEEP_ALIVE = TimeUnit.MINUTES.toMillis(10);
    private static TileCache ourInstance;

    /**
     * Lazily creates the single shared instance on first call and returns the same one afterwards.
     */
    public static TileCache geti() {
        if (ourInstance == null) {
            ourInstance = new TileCache();
        }
        return ourInstance;
    }

    private Map<String, TileOverlayItemContainer> myTileCache = new HashMap<>();
    /**
     * Items that have been read through getTile. Equality is by TileParams, so a repeated read of
     * the same tile does not grow the set.
     */
    private Set<TileCacheItem> myTileCacheItems = new HashSet<>();
    /**
     * Start of the keep-alive window in milliseconds; 0 means no window has been set.
     */
    private long myInitialTime;
    private Timer myClearTimer;

    private TileCache() {
    }


    private static String getTileCacheKey(TimePeriod timePeriod, int zoom) {
        // The period is formatted through its toString (HH:mm of the start time), so a 14:30
        // period at zoom 5 yields "14:30_5".
        return String.format(Locale.US, TILE_CACHE_KEY_FORMAT, timePeriod, zoom);
    }

    public void updateCacheParams(List<Request> requests) {
        if (requests == null || requests.isEmpty()) {
            return;
        }

        int count = requests.size();
        // Only the first request's period and zoom choose the container, so the whole batch is
        // expected to share both.
        Request request = requests.get(0);
        TimePeriod timePeriod = request.getTileParams().getTimePeriod();
        int zoom = request.getTileParams().getZoom();
        String key = getTileCacheKey(timePeriod, zoom);
        // A new container starts its expected count at the batch size, while an existing one adds
        // to it. For example, batches of 12 and then 8 give 20.
        if (!myTileCache.containsKey(key)) {
            int size = TileUtils.getTileOverlaSize(zoom);
            TileOverlayItemContainer container = new TileOverlayItemContainer(size, new TileOverlayParams(timePeriod, zoom));
            container.setCurrentTileCount(count);
            myTileCache.put(key, container);
        } else {
            myTileCache.get(key).addCurrentTileCount(count);
        }

        TileOverlayItemContainer container = myTileCache.get(key);
        for (int i = 0; i < count; ++i) {
            // Marks each requested tile as loading, creating its item in the matrix if it is
            // absent.
            container.setTileState(requests.get(i).getTileParams(), TileCacheItem.STATE_LOADING);
        }
    }

    public TileOverlayItemContainer getTileOverlayItems(TileParams tileParams) {
        return getTileOverlayItems(tileParams.getTimePeriod(), tileParams.getZoom());
    }

    public void createTileCache(TileParams params) {
        createTileCache(new TimePeriodRequestParams(params.getTimePeriod(), params.getZoom()));
    }

    public void createTileCache(TimePeriodRequestParams requestParams) {
        String key = getTileCacheKey(requestParams.getTimePeriod(), requestParams.getZoom());
        // Creates an empty container with an expected count of zero; an existing container is left
        // untouched.
        if (!myTileCache.containsKey(key)) {
            int size = TileUtils.getTileOverlaSize(requestParams.getZoom());
            TileOverlayItemContainer container = new TileOverlayItemContainer(size, new TileOverlayParams(requestParams.getTimePeriod(), requestParams.getZoom()));
            myTileCache.put(key, container);
        }
    }

    public TileOverlayItemContainer getTileOverlayItems(TimePeriod timePeriod, int zoom) {
        String key = getTileCacheKey(timePeriod, zoom);
        return myTileCache.get(key);
    }

    public void clear() {
        Logger.v(LOG_TAG, "clear");
        myTileCache.clear();
        myTileCacheItems.clear();
        // Resetting to 0 makes the next setInitialTime start a fresh window instead of comparing
        // against an old one.
        myInitialTime = 0L;
    }


    public void setTile(TileParams params, Tile tile) {
        TileOverlayItemContainer container = myTileCache.get(getTileCacheKey(params.getTimePeriod(), params.getZoom()));
        if (container != null) {
            container.setTile(params, tile);
        }
    }

    public boolean hasCacheFor(TimePeriod timePeriod, int zoom) {
        return myTileCache.containsKey(getTileCacheKey(timePeriod, zoom));
    }

    @Nullable
    public Tile getTile(TileParams params) {
        TileOverlayItemContainer container = myTileCache.get(getTileCacheKey(params.getTimePeriod(), params.getZoom()));
        if (container == null) {
            return null;
        } else {
            // The container creates the item if the tile was never registered, so this path never
            // yields a null item. The tile inside it may still be null.
            TileCacheItem cacheItem = container.getTile(params);
            // The stamped read time is what orders items for eviction in freeMemory.
            cacheItem.setTimestamp(System.currentTimeMillis());
            myTileCacheItems.add(cacheItem);
            Tile tile = cacheItem.getTile();
            return tile;
        }
    }

    public int getTileCount() {
        return myTileCacheItems.size();
    }

    private class CacheItemComparator implements Comparator<TileCacheItem> {
        @Override
        public int compare(TileCacheItem t0, TileCacheItem t1) {
            // Returns only the sign, so the long difference is never narrowed into an int.
            long diff = t0.getTimestamp() - t1.getTimestamp();
            return (diff > 0) ? 1 : ((diff < 0) ? -1 : 0);
        }
    }

    public void freeMemory() {
        int totalItems = myTileCacheItems.size();
        Logger.v(LOG_TAG, "freeMemory: totalItems=%d", totalItems);
        ArrayList<TileCacheItem> allItems = new ArrayList<>(myTileCacheItems);
        // Sorted with the oldest read first.
        Collections.sort(allItems, new CacheItemComparator());
        // Half, rounded down: 7 tracked items remove 3, and a single item removes none.
        int removeCount = allItems.size() / 2;
        List<TileCacheItem> removeItems = allItems.subList(0, removeCount);
        Logger.v(LOG_TAG, "freeMemory: items to remove %d", removeItems.size());

        for (int i = 0; i < removeItems.size(); i++) {
            TileCacheItem item = removeItems.get(i);
            TileOverlayItemContainer container = myTileCache.get(getTileCacheKey(item.getTileParams().getTimePeriod(), item.getTileParams().getZoom()));
            if (container != null) {
                container.remove(item);
            }
        }
        // removeItems is a subList view over allItems, so it must be used before allItems.clear()
        // empties it.
        myTileCacheItems.removeAll(removeItems);
        allItems.clear();
        Logger.v(LOG_TAG, "freeMemory: finished");
    }

    /**
     * Runs when the timer ticks. It wipes the cache, then stops and detaches the timer and drops
     * the reference so the wipe happens once.
     */
    private EventListener onClear = new EventListener() {
        @Override
        public void onEvent(Event e) {
            TileCache.this.clear();
            myClearTimer.stop();
            myClearTimer.tickDispatcher.remove(this);
            myClearTimer = null;
        }
    };

    public void clearWhenExpired() {
        // This is the time left in the window. With the 10-minute keep-alive and 4 minutes elapsed
        // since the initial time, the wipe is scheduled 6 minutes out. If the initial time is 0,
        // the elapsed time equals the current clock, so the cache clears at once.
        long expireAfter = TILE_CACHE_KEEP_ALIVE - (System.currentTimeMillis() - myInitialTime);
        Logger.v(LOG_TAG, "clearWhenExpired: expire after %d", expireAfter);
        if (expireAfter <= 0) {
            Logger.v(LOG_TAG, "clearWhenExpired: clearing now ...");
            clear();
            return;
        }
        // The timer is built with the remaining delay, and onClear performs the wipe when it
        // ticks.
        myClearTimer = new Timer(expireAfter, 1);
        myClearTimer.tickDispatcher.add(onClear);
        myClearTimer.start();
    }

    /**
     * cancels clear (if it was set previously)
     */
    public void cancelClear() {
        Logger.v(LOG_TAG, "cancelClear");
        if (myClearTimer == null) {
            return;
        }
        Logger.v(LOG_TAG, "cancelClear: stopping timer");
        myClearTimer.stop();
        myClearTimer.tickDispatcher.remove(onClear);
        myClearTimer = null;
    }

    public void setInitialTime(long initialTime) {
        Logger.v(LOG_TAG, "setInitialTime: initialTime=%d, prev=%d", initialTime, myInitialTime);
        // An existing window is kept if the new time falls within 10 minutes of its start, and it
        // is not extended. With a start at 0, a new time of 9 minutes keeps start 0. A new time of
        // 11 minutes clears everything and starts over at 11.
        if (myInitialTime != 0L) {
            boolean cacheValid = initialTime - myInitialTime < TILE_CACHE_KEEP_ALIVE;
            Logger.v(LOG_TAG, "setInitialTime: cache valid=%b", cacheValid);
            if (cacheValid) {
                return;
            } else {
                clear();
            }
        }
        myInitialTime = initialTime;
    }

    public long getInitialTime() {
        return myInitialTime;
    }
}
