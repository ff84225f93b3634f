/*
 * Holds one landscape's identity, source URL, local file path, manifest, options, local info and
 * landscape class. Changes are batched: callers get a shared delta from requestDelta, which
 * schedules a deferred validate step. When that step runs, or when apply flushes it, the pending
 * delta is cleared and sent on onChange as a "change" ValueEvent. dispatchChange instead fires at
 * once with an empty delta. Most accessors lock the instance, and the validate runnable takes the
 * same lock.
 */
package yo.lib.stage.landscape;

import android.net.Uri;
import android.os.Environment;
import android.support.annotation.Nullable;

import java.io.File;

import rs.lib.Log2;
import rs.lib.json.JsonHolder;
import rs.lib.event.Signal;
import rs.lib.event.ValueEvent;
import rs.lib.util.CoreUtil;
import rs.lib.util.PathUtil;
import rs.lib.thread.DeferredAction;
import yo.lib.YoApp;

/**
 * Landscape metadata, original url and local info.
 */
public class LandscapeInfo {
    public static final String MIME_TYPE = "application/yowindow";
    public static final String FILE_EXTENTION = "yla";
    public static final String MANIFEST_FILE_EXTENTION = "ywlj";
    public static final String LANDSCAPE_BASE_URL = "http://landscape.skyview.example";
    public static final String LANDSCAPE_ID_SUFFIX_FORMAT = "/l/%s";
    public static final String LANDSCAPE_THUMB_URI_SUFFIX = "/thumb.jpg";
    public static final String NATIVE_ID_PREFIX = "com.yowindow.";
    public static final String PICTURE_ID_PREFIX = "picture.";
    public static final String TYPE_PLUGIN = "plugin";
    public static final String TYPE_PICTURE = "picture";
    public static final String MANIFEST_FILE_NAME = "landscape.ywlj";
    public static final String DEPTH_MAP_FILE_NAME = "depth_map.jpg";
    public static final String PARALLAX_MAP_FILE_NAME = "parallax_map.jpg";
    public static final String MASK_FILE_NAME = "mask.png";
    public static final String PHOTO_FILE_NAME = "photo.jpg";
    public static final String THUMBNAIL_FILE_SUFFIX = ".thumb_new";
    private Class<Landscape> myClass;

    /**
     * Takes the pending delta and clears the field before dispatching. A listener that calls
     * requestDelta during dispatch therefore gets a new delta rather than changing the one being
     * delivered. Dispatch runs while holding this LandscapeInfo's monitor, the same lock used by
     * the synchronized accessors.
     */
    private Runnable validate = new Runnable() {

        @Override
        public void run() {
            synchronized(LandscapeInfo.this) {
                // If no delta was requested since the last run, nothing is dispatched.
                if (myDelta != null) {
                    LandscapeInfoDelta d = myDelta;
                    myDelta = null;
                    ValueEvent e = new ValueEvent("change", d);
                    onChange.dispatch(e);
                }
            }

        }
    };

    private LandscapeInfoDelta myDelta = null;
    private LandscapeManifest myManifest;
    private String myUrl = null;
    private String myLocalPath = null;
    public Signal onChange = new Signal();
    private JsonHolder myOptions = new JsonHolder();
    /**
     * requestDelta schedules this action and apply flushes it; both wrap the validate runnable
     * above.
     */
    private DeferredAction myValidateAction = new DeferredAction(validate, "Landscape.validate()");
    private LocalLandscapeInfo myLocalInfo;
    @Nullable
    private String myId;

    @Deprecated
    public LandscapeInfo() {
    }

    public LandscapeInfo(String landscapeId) {
        this();
        myId = landscapeId;

    }
    
    public LandscapeInfo(Uri uri) {
        this(uri.toString());
        String url = uri.toString();
        String uriString = uri.toString();
        if (uriString.startsWith("file://")) {
            setLocalPath(uriString.replace("file://", ""));
        }

        setUrl(url);
    }

    /**
     * Fires immediately with a fresh delta whose flags are all false, independent of any pending
     * delta.
     */
    public void dispatchChange() {
        ValueEvent e = new ValueEvent("change", new LandscapeInfoDelta());
        onChange.dispatch(e);
    }

    /**
     * Returns the same delta on every call until validate runs. Callers set flags such as all or
     * horizonLevel on it, so requests from several callers merge into one change event.
     */
    public synchronized LandscapeInfoDelta requestDelta()
    {
        if (myDelta == null) myDelta = new LandscapeInfoDelta();
        myValidateAction.schedule();
        return myDelta;
    }
    
    /**
     * Flushes pending changes right away.
     */
    public synchronized void apply() {
        myValidateAction.flush();
    }

    public synchronized JsonHolder getOptions()
    {
        return myOptions;
    }
    
    public LandscapeManifest getManifest()
    {
        return myManifest;
    }

    public void setManifest(LandscapeManifest manifest) {
        myManifest = manifest;
    }
    
    public synchronized void setLocalPath(String path)
    {
        if (Log2.debug && path != null && path.startsWith("file://")) throw new RuntimeException("path must NOT contain schema");
        myLocalPath = path;
    }
    
    public synchronized String getLocalPath()
    {
        return myLocalPath;
    }

    public String getUrl() {
        return myUrl;
    }

    public void setUrl(String url) {
        this.myUrl = url;
    }

    /**
     * True only when the local path ends with "yla" and its parent directory equals the external
     * storage root plus separator plus YoApp.appFolderName, for example
     * "<external>/<appFolder>/my.yla".
     */
    public boolean isEditable() {
        if (myLocalPath == null) return false;
        if (!myLocalPath.endsWith(FILE_EXTENTION)) return false;

        String lp = myLocalPath;

        // Strips a leading scheme in case a path was stored with one, which release builds of
        // setLocalPath allow.
        if (lp.indexOf("file://") == 0) lp = lp.substring("file://".length());

        String path = PathUtil.getParentPath(lp);

        // equalsNullSafe also covers a null parent path, which then compares unequal to the
        // non-null folder string.
        return (CoreUtil.equalsNullSafe(path, Environment.getExternalStorageDirectory() + File.separator + YoApp.appFolderName));
    }

    @Override
    public synchronized String toString()
    {
        String manifestString = myManifest == null ? "" : myManifest.toString();
        return String.format("%s, %s, path=%s", myId, manifestString,myLocalPath);
    }

    public synchronized String getId()
    {
        return myId;
    }

    public static String normalizeUrl(String landscapeUrl) {
        return landscapeUrl == null ? null : (landscapeUrl.indexOf("file://") == 0 ? landscapeUrl.substring("file://".length()) : landscapeUrl);
    }

    @Nullable
    public LocalLandscapeInfo getLocalInfo() {
        return myLocalInfo;
    }

    public synchronized void setLandscapeClass(Class<Landscape> landscapeClass) {
        myClass = landscapeClass;
    }

    public void setLocalInfo(LocalLandscapeInfo localInfo) {
        myLocalInfo = localInfo;
    }

    public synchronized Class<Landscape> getLandscapeClass() {
        return myClass;
    }
}
