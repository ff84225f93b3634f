/*
 * Keeps one reference-counted cache entry per path and source, holding the loaded bitmap and any
 * load task still running. Callers pair each requestBitmap2 with one releaseBitmap2; when the
 * count falls to zero, a running load is cancelled, the bitmap released and the entry removed.
 * BitmapLoadTask reports back through onLoadTaskStart and onLoadTaskFinish, which attach the task
 * and store its result. The single instance comes from init, and the methods that change the cache
 * are synchronized.
 */
package rs.lib.bitmap;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import rs.lib.AppContext;
import rs.lib.Log2;

/********************************************
 * Asynchronous bitmaps manager
 * Bitmap load request processing:
 * - request bitmap data
 * - if that bitmap is really new (not loaded and not requested before) then create cache entry
 * - increase cached entry requestCounter
 * 
 */
public class BitmapManager {

    private static BitmapManager instance;

    /**
     * Replaces any earlier instance; getInstance returns null until this has run.
     */
    public static void init(Context context) {
        instance = new BitmapManager(context);
    }

    /**
     * task is set only while a load runs, bitmap stays null until a load succeeds, and
     * requestCount counts requestBitmap2 calls not yet released.
     */
    private static class CacheEntry {
        public BitmapLoadTask task = null;
        public BitmapData bitmap = null;
        public int requestCount = 0;
    }

    private Context context;
    private Map<String, CacheEntry> entries = new HashMap<String, CacheEntry>();

    private BitmapManager(Context context) {
        super();
        this.context = context;
    }

    /****************************************************************
     * Increases the request counter of the bitmap and returns the cached
     * bitmap, or null if it is not loaded yet.
     * 
     * @param path
     *            Path to bitmap resource
     * @param fromAssets
     *            Whether the path refers to the assets folder.
     * @return Bitmap data or null
     ***************************************************************/
    public synchronized BitmapData requestBitmap2(String path, boolean fromAssets) {
        // The first request for a key only creates an empty entry and returns null; starting the
        // load is left to the caller, as BitmapRequestTask does.
        String key = makeKey(path, fromAssets);
        CacheEntry entry = entries.get(key);
        if (entry == null) {
            entry = new BitmapManager.CacheEntry();
            entries.put(key, entry);
        }

        entry.requestCount++;
        if (Log2.debug)
        Log2.log(new StringBuilder("requestBitmap(), path=").append(path).append(", counter=").append(entry.requestCount).toString());
        return entry.bitmap;
    }

    /**
     * Unlike requestBitmap2, this neither creates an entry nor changes the count.
     */
    public synchronized BitmapData peekBitmap(String path, boolean fromAssets) {
        String key = makeKey(path, fromAssets);
        CacheEntry entry =  entries.get(key);
        if (entry == null) return null;
        return entry.bitmap;
    }

    public synchronized BitmapLoadTask getTask(String path, boolean fromAssets) {
        String key = makeKey(path, fromAssets);
        CacheEntry entry =  entries.get(key);
        if (entry == null) return null;
        return entry.task;
    }

    /**
     * With no entry, meaning no request is outstanding, the task is not attached but still runs.
     */
    synchronized void onLoadTaskStart(BitmapLoadTask task) {
        String key = makeKey(task.getPath(), task.isFromAssets());
        CacheEntry entry =  entries.get(key);
        if (entry == null) {
            Log2.severe("BitmapManager.onLoadTaskStart(), task not found, path=" + task.getPath());
            return;
        }
        entry.task = task;
    }

    synchronized void onLoadTaskFinish(BitmapLoadTask task) {
        if (task.isCancelled()) return;
        String key = makeKey(task.getPath(), task.isFromAssets());

        CacheEntry entry =  entries.get(key);
        if (entry != null) {
            BitmapData bitmap = task.getBitmap();
            // A failed load has no bitmap, so only task is cleared and a later request can start a
            // new load.
            if (bitmap != null) {
                entry.bitmap = bitmap;
            }
            entry.task = null;
        } else {
            // The entry was dropped by its last release before the queued cancel ran, so nobody
            // owns this bitmap.
            BitmapData bitmap = task.getBitmap();
            if (bitmap != null) {
                bitmap.release();
            }
        }
    }

    /****************************************************
     * Release bitmap.
     * @param path
     *            Path
     * @param fromAssets
     *            From assets
     ***************************************************/
    public synchronized void releaseBitmap2(String path, boolean fromAssets) {
        String key = makeKey(path, fromAssets);
        CacheEntry entry = entries.get(key);
        if (entry == null) {
            return;
        }

        // Guards against releasing more often than requesting, which would drive the count
        // negative.
        if (entry.requestCount < 1) {
            Log2.error(new StringBuilder("BitmapManager.releaseBitmap(), unexpected requestCount=").append(entry.requestCount).append(", path=").append(path).toString());
            return;
        }

        entry.requestCount--;
        if (Log2.debug) Log2.log(new StringBuilder("releaseBitmap(), path=").append(path).append(", counter=").append(entry.requestCount).toString());
        // Example: two requests make the count 2; the first release leaves 1 and keeps everything,
        // and the second reaches 0 and tears the entry down.
        if (entry.requestCount == 0) {
            if (entry.task != null) {
                // cancel unfinished loading
                final BitmapLoadTask task = entry.task;
                // The task is detached now but cancelled later on the app thread controller, so it
                // may finish first; onLoadTaskFinish then finds no entry and releases the bitmap
                // itself.
                entry.task = null;
                AppContext.getInstance().threadController.queueEvent(new Runnable() {
                    public void run() {
                        task.cancel();
                    }
                });
            }
            if (entry.bitmap != null) {
                if (Log2.debug) {
                }
                entry.bitmap.release();
                if (Log2.debug) {
                    Log2.log("bitmap released " + entry.bitmap.getWidth() +  "x" + entry.bitmap.getHeight() + ", " + entry.bitmap.getWidth() * entry.bitmap.getHeight() * 4 / 1000 /1000 + " MB, path=" + path);
                }
                entry.bitmap = null;
            }
            // After removal, the next requestBitmap2 for the key starts again from count 1 with no
            // bitmap.
            entries.remove(key);
        }
    }
    
    static int calls = 0;

    /**
     * Logs every key with its count on the 1st, 201st, 401st call and so on, since calls starts at
     * 0 and is tested before it is incremented.
     */
    public void logEntries() {
        if (calls % 200 == 0) {
            StringBuilder b = new StringBuilder();
            for (Map.Entry<String, CacheEntry> pair : entries.entrySet()) {
                CacheEntry entry = pair.getValue();
                 b.append(pair.getKey() + "(" + entry.requestCount + ") ");
            }
            Log2.log(b.toString());
            
        }
        calls++;
    }

    
    public Context getContext() {
        return context;
    }

    public static BitmapManager getInstance() {
        return instance;
    }
    
    /**
     * The prefix keeps an asset and a file with the same path apart, e.g. "a.png" becomes
     * "assets:a.png" from assets and stays "a.png" from the file system.
     */
    public static String makeKey(String path, boolean fromAssets) {
        return fromAssets ? "assets:" + path : path;
    }

}
