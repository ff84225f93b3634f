/*
 * A process-wide registry of LandscapeInfo objects keyed by landscape id, reached through geti.
 * readJson rebuilds entries from a JSON array of LocalLandscapeInfo records, and writeJson writes
 * back the local info of entries that have one. put and remove must run on the app's main thread.
 * dispatchLocalChange fires onLocalChange with a null event.
 */
package yo.lib.stage.landscape;

import android.net.Uri;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.AppContext;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.Signal;

public class LandscapeInfoCollection {

    /**
     * Created lazily by geti; the constructor only logs an error when an instance already exists
     * and still builds a new object.
     */
    private static LandscapeInfoCollection ourInstance;
    public Signal onLocalChange = new Signal();
    private HashMap<String, LandscapeInfo> myInfoMap = new HashMap<String, LandscapeInfo>();

    public static class NewLandscapes extends Event {
        public List<LandscapeInfo> landscapes;
        public NewLandscapes() {
            super("change");
        }
    }

    public LandscapeInfoCollection() {
        if (ourInstance != null) Log2.error("LandscapeInfoCollection() called for the second time");
    }

    /**
     * Each record's id must be new to the map and must start with "http", so https ids also pass.
     * The id is parsed as a Uri to build the LandscapeInfo, and the local info is attached after
     * put. Records read before a failing one stay in the map.
     */
    public void readJson(JSONArray jsonArray) throws JSONException {

        for(int i=0;i<jsonArray.length();i++) {
            JSONObject jk = jsonArray.getJSONObject(i);
            LocalLandscapeInfo localInfo = LocalLandscapeInfo.fromJson(jk);
            String landscapeId = localInfo.getId();
            if (myInfoMap.get(landscapeId) != null) {
                throw new RuntimeException("landscape info already present for id " + landscapeId);
            }
            if (!landscapeId.startsWith("http"))
            {
                throw new RuntimeException("unexpected landscapeId in url " + landscapeId);
            }

            LandscapeInfo li = new LandscapeInfo(Uri.parse(landscapeId));
            // put checks for the main thread, so readJson must be called there too.
            put(li);
            li.setLocalInfo(localInfo);

        }   
       

    }

    /**
     * Output order follows HashMap key iteration, not insertion order; entries without local info
     * are skipped.
     */
    public void writeJson(JSONArray jsonkeys) {
        for(String landscapeId: myInfoMap.keySet()) {

            LandscapeInfo info = myInfoMap.get(landscapeId);
            LocalLandscapeInfo localInfo = info.getLocalInfo();
            if (localInfo != null) {

                jsonkeys.put(localInfo.toJson());
            }
        }

    }

    @MainThread
    public synchronized void put(LandscapeInfo info) {
        if (AppContext.geti().mainThread.getThread() != Thread.currentThread()) {
            throw new RuntimeException("Not main thread");
        }
        // A null info is logged and ignored, but an empty or null id throws.
        if (info == null) {
            Log2.error("LandscapeInfoCollection.put(), info missing");
            return;
        }
        String landscapeId = info.getId();
        if (TextUtils.isEmpty(landscapeId)) {
            throw new RuntimeException("landscapeId can't be null");
        }
        // The duplicate check runs only in debug builds; in release builds a repeated id replaces
        // the earlier entry.
        if (Log2.debug)
        {
            if (myInfoMap.containsKey(landscapeId))
            {
                throw new RuntimeException("Info collection already has item for " + landscapeId);
            }
        }

        myInfoMap.put(landscapeId, info);
    }

    @Nullable
    public synchronized LandscapeInfo get(@NonNull String landscapeId) {
        if (landscapeId == null) throw new RuntimeException("landscapeId can't be null!!!");
        LandscapeInfo info = myInfoMap.get(landscapeId);
        return info;
    }

    /**
     * Removing an id that is not present leaves the map unchanged.
     */
    public void remove(@NonNull String landscapeId) {
        if (landscapeId == null) throw new RuntimeException("landscapeId can't be null!!!");
        if (AppContext.geti().mainThread.getThread() != Thread.currentThread()) {
            throw new RuntimeException("Not main thread");
        }
        myInfoMap.remove(landscapeId);
    }

    public synchronized static LandscapeInfoCollection geti() {
        if (ourInstance == null) ourInstance = new LandscapeInfoCollection();
        return ourInstance;
    }

    /**
     * Returns null both when no entry exists and when the entry has no local info.
     */
    @Nullable
    public LocalLandscapeInfo getLocalInfo(String landscapeId) {
        LandscapeInfo info = myInfoMap.get(landscapeId);
        return info == null ? null : info.getLocalInfo();
    }

    public void dispatchLocalChange() {
        // Listeners receive a null event, so they get no payload about what changed.
        onLocalChange.dispatch((Event) null);
    }
}
