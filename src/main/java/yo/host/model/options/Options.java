/*
 * Keeps the app's stored settings in one JSON tree, held by a singleton created on first use, and
 * moves data between that tree and the live models: locations, the location manager's recent and
 * favorite lists, the unit system, widgets and landscapes. load() reads the tree from an asset, or
 * from the file at path with a fallback to path plus ".oldFile", then readAll() pushes each
 * section into its model and apply() runs. After registerListeners(), change events on the
 * location manager, the location collection and the landscape collection rewrite their own
 * sections and call invalidate(). The doValidate() override writes the unit system and widgets,
 * then save() writes the whole tree on a JsonFileSaveTask, one task at a time, with requests made
 * during a save merged into one later save. Most entry points throw unless called on the thread
 * held by AppContext's threadController, and path must be set before load().
 */
package yo.host.model.options;

import android.support.annotation.MainThread;
import android.support.annotation.UiThread;
import android.text.TextUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.AppContext;
import rs.lib.Constants2;
import rs.lib.Log;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.json.JsonFileSaveTask;
import rs.lib.json.JsonHolder;
import rs.lib.json.JsonUtil;
import rs.lib.units.UnitManager;
import rs.lib.unit.UnitSystem;
import rs.lib.util.PathUtil;
import rs.lib.util.Util;

import yo.host.Host;
import yo.host.model.HostModel;
import yo.lib.landscapes.DefaultLandscapes;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.LocationUtil;
import yo.lib.skyeraser.core.NameGenerator;
import yo.lib.skyeraser.util.FileUtils;
import yo.lib.stage.landscape.FavoriteLandscapes;
import yo.lib.stage.landscape.LandscapeFileDownloadTask;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.stage.landscape.photo.PhotoLandscape;
import yo.wallpaper.config.prefs.WallpaperSettings;
import yo.widget.WidgetConfig;

/**
 * Extends JsonHolder; getData() returns the tree that every read and write method here edits in
 * place.
 */
public class Options extends JsonHolder {
    /**
     * Non-null exactly while a save task is running; save() treats it as the busy flag and
     * saveFinishListener clears it.
     */
    private JsonFileSaveTask saveTask;
    /**
     * Set when save() is called during a running save; however many such calls arrive, only one
     * extra save follows.
     */
    private boolean savePending;

    /**
     * Runs when a save task signals finish: it detaches itself, clears saveTask, and if a save was
     * requested meanwhile starts one new task with this same listener, so the chain continues
     * until no request is pending.
     */
    private EventListener saveFinishListener = new EventListener() {
        @Override
        @MainThread
        public void onEvent(Event e) {
            saveTask.onFinishSignal.remove(saveFinishListener);
            saveTask = null;
            if (savePending) {
                savePending = false;
                // getData() is fetched only now, after the previous task has finished, rather than
                // when the extra save was requested.
                saveTask =  new JsonFileSaveTask(path, getData());
                saveTask.onFinishSignal.add(saveFinishListener);
                saveTask.start();
            }
        }
    };

    /**
     * File the tree is saved to, and the file load() reads when assetPath is null. load() throws
     * without it; save() only logs and skips.
     */
    public String path = null;
    /**
     * When non-null, load() reads the tree from this asset instead of from path, while save()
     * still writes to path.
     */
    public String assetPath = null;

    /**
     * Only logs when a singleton already exists; it does not stop a second instance from being
     * built and does not set instance itself, which getInstance() does.
     */
    public Options () {
        if (instance != null) Log.error("Options already created") ;
    }

    /**
     * JsonHolder hook: writes the two sections that no listener keeps current (unit system and
     * widgets), then saves the whole tree.
     */
    @MainThread
    @Override
    protected void doValidate() {
        // Compares against AppContext's threadController thread; any other caller gets a
        // RuntimeException before anything is written.
        if (Thread.currentThread() != AppContext.getInstance().threadController.getThread()) {
            throw new RuntimeException("Not main thread");
        }
        // The sections must be in the tree before save() hands getData() to the save task, so
        // writeAll() has to come first.
        writeAll();
        save();
    }

    /**
     * Starts a background write of the tree unless one is running, in which case it only sets
     * savePending. Without path the save is logged and dropped, not queued.
     */
    @MainThread
    private void save() {
        Log.log("Options.save()");
        if (Thread.currentThread() != AppContext.getInstance().threadController.getThread()) {
            throw new RuntimeException("Not main thread");
        }
        if (path == null) {
            Log.error("Options.save(), path missing, skipped");
            return;
        }


        // Example: three calls during one running save set savePending three times, and
        // saveFinishListener starts exactly one more task.
        if (saveTask != null) {
            Log.log("Options.save(), Attemt to save while saving");
            savePending = true;
            return;
        }

        saveTask =  new JsonFileSaveTask(path, getData());
        saveTask.onFinishSignal.add(saveFinishListener);
        saveTask.start();

    }
    /**
     * Builds the tree and pushes it into the models. A missing file, an empty file or bad JSON
     * leaves the tree as it was, yet readAll() and apply() still run, so readers that have
     * built-in defaults use them for absent sections. Returns null whenever it returns; read
     * failures show only as logs or, when Log.LOG is set, as RuntimeExceptions.
     */
    public Error load() {
        if (Thread.currentThread() != AppContext.getInstance().threadController.getThread()) {
            throw new RuntimeException("Not main thread");
        }
        if (path == null) {
            throw new RuntimeException("Options.load(), path missing, skipped");
        }

        JSONObject json = null;
        // The asset branch never looks at path or the .oldFile fallback.
        if(assetPath != null){
            // Read the options from assets
            InputStream inputStream = null;
            try {
                inputStream = AppContext.getInstance().getAssets().open(assetPath);
                //create a buffer that has the same size as the InputStream
                int size = inputStream.available();
                //byte buffer into a string
                byte[] buffer = new byte[size];
                inputStream.read(buffer);
                // Decoded as UTF-8; JSON that fails to parse is printed and leaves json null.
                String assetValue = new String(buffer, "UTF-8");
                try {
                    json = new JSONObject(assetValue);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                Log.log(e);
            }
        } else {
                File file = new File(path);
                // When the main file is missing, a sibling named path plus ".oldFile" is read
                // instead, e.g. "/data/opts.json" falls back to "/data/opts.json.oldFile".
                if (!file.exists()) {
                    File oldFile = new File(path + ".oldFile");
                    if (oldFile.exists()) file = oldFile;
                }
                if (file.exists()) {
                    String text = null;
                    try {
                        //read file
                        java.io.FileReader input = new java.io.FileReader(file);
                        long size = file.length();
                        char[] chars = new char[(int) size];
                        input.read(chars);
                        text = new String(chars);
                        input.close();
                    } catch (java.io.FileNotFoundException e) {
                        // With Log.LOG set a read failure is rethrown as RuntimeException;
                        // otherwise it is logged and text stays null.
                        if (Log.LOG) {
                            throw new RuntimeException(e);
                        } else {
                            Log.log(e);
                        }
                    } catch (java.io.IOException e) {
                        if (Log.LOG) {
                            throw new RuntimeException(e);
                        } else {
                            Log.log(e);
                        }
                    }

                    // An empty file is rejected: it throws when Log.LOG is on and Log.DUMP off,
                    // and otherwise logs at severe level and leaves json null.
                    if ("".equals(text)) {
                        if (Log.LOG && !Log.DUMP) throw new RuntimeException("Options, text is \"\"\n");
                        Log.severe("Options, text is \"\"\n");
                        json = null;
                    } else {
                        try {
                            json = new JSONObject(text);
                        } catch (NullPointerException ex) {
                            Log.error("Options read NPE", text);
                            json = null;
                        } catch (JSONException ex) {
                            Log.log(ex);
                            Log.error("Options read, jsonException", text);
                            json = null;
                        }
                    }


                }
            }

            // setJson() is skipped when nothing was parsed, so the tree keeps whatever it held
            // before load() and the readers below find no stored sections.
            if (json != null) {
                setJson(json);
            }

            // Runs even with no stored data, because readers supply defaults such as the demo
            // locations and the default recent and favorite lists.
            readAll();

            apply();


        return null;
    }

    /**
     * Nothing in this class writes locations, the location manager or landscapes back into the
     * tree until these listeners are attached, so model changes made before this call reach
     * neither the tree nor the file.
     */
    public void registerListeners() {
        HostModel hostModel = Host.getInstance().getHostModel();
        hostModel.getLocationManager().onChange.add(locationManagerListener);
        LocationInfoCollection.geti().onChange.add(locationInfoListener);
        LandscapeInfoCollection.geti().onLocalChange.add(landscapeListener);
    }

    /**
     * Pushes each stored section into its model. Locations enter LocationInfoCollection before the
     * location manager reads its id lists, and readFavoriteLandscapes() registers bundled
     * landscapes before readLandscapes() adds stored ones to the same collection. A JSONException
     * in any reader skips the remaining readers and is rethrown unchecked, so load() fails.
     */
    private void readAll() {
        try {
            readLocations();
            readUnitSystem();
            readLocationManager();
            readFavoriteLandscapes();
            readWidgets();
            readLandscapes();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes only the unit system and widgets; the other sections are written by their listeners
     * when their models change. Errors are logged, not thrown, so doValidate() still goes on to
     * save.
     */
    private void writeAll() {
        try {
            writeUnitSystem();
            writeWidgets();
        } catch (JSONException e) {
            Log.error(Util.stackTraceToString(e));
        }
    }

    /**
     * Rewrites both the recent and favorite lists and the location list, because writeLocations()
     * checks against the home id, which comes from the location manager.
     */
    private EventListener locationManagerListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            if (AppContext.getInstance().threadController.getThread() != Thread.currentThread()) throw new RuntimeException("Not a main thread");
            Options.getMainThreadInstance().writeLocationManager();
            Options.getMainThreadInstance().writeLocations();
            Options.getMainThreadInstance().invalidate();
        }
    };

    /**
     * Fires on location collection changes; rewriting the location list also runs the landscape
     * file purges inside writeLocations().
     */
    private EventListener locationInfoListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            if (AppContext.getInstance().threadController.getThread() != Thread.currentThread()) throw new RuntimeException("Not a main thread");
            Options.getMainThreadInstance().writeLocations();
            Options.getMainThreadInstance().invalidate();
        }
    };

    /**
     * Fires on local landscape collection changes and rewrites only the "landscapes" node.
     */
    private EventListener landscapeListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            if (AppContext.getInstance().threadController.getThread() != Thread.currentThread()) throw new RuntimeException("Not a main thread");
            Options.getMainThreadInstance().writeLandscapes();
            Options.getMainThreadInstance().invalidate();
        }
    };

    /**
     * Reads the stored location list, or a built-in demo list when none is stored, into
     * LocationInfoCollection. An id already in the collection has its LocationInfo updated in
     * place; a new id gets a fresh LocationInfo that is added only when readJson() returns true.
     * Afterwards the entry with id gn:2640729 is added from inline data if the list lacked it, and
     * broken inline data throws.
     */
    private void readLocations() throws JSONException {
        JSONArray arrayNode = null;
        // The path "locations/location" matches what writeLocations() writes: an object
        // "locations" holding the array "location".
        arrayNode = JsonUtil.getArray(getData(), "locations/location");
        // Used only when no array is stored. Several entries use unquoted keys, which the org.json
        // parser accepts.
        if (arrayNode == null)  arrayNode = new JSONObject("{\n" +
                "\t\t\"location\" :[\n" +
                "\t\t{\n" +
                "         \"landscape\": \"com.yowindow.town\",\n" +
                "\t\t  \"demo\": \"true\",\n" +
                "         \"server\": {\n" +
                "             \"id\": \"gn:3067696\",\n" +
                "             \"name\": \"Prague\",\n" +
                "             \"path\": \"3077311/3067695/3067696\",\n" +
                "             \"latitude\": \"50.09\",\n" +
                "             \"longitude\": \"14.42\",\n" +
                "             \"e_time_zone\": \"2:00\",\n" +
                "             \"season_map\": \"02.15:naked/03.15:spring/06.01:summer/10.01:autumn/11.01:naked/11.28:winter\",\n" +
                "             \"icao_id\": \"LKKB\",\n" +
                "             \"e_digest\": \"83f6a0282de2f43a30f4ee021e6f99ba_2:00\"\n" +
                "            }\n" +
                "        },\n"+
                "        {\n" +
                "\t\t     demo: \"true\",\n" +
                "            server: {\n" +
                "\"icao_distance\": \"1.82548\",\n" +
                "\"id\": \"5128581\",\n" +
                "\"latitude\": \"40.71\",\n" +
                "\"longitude\": \"-74.01\",\n" +
                "\"season_map\": \"02.25:naked/04.02:spring/05.02:summer/10.17:autumn/11.22:naked/12.17:winter\",\n" +
                "\"p\": \"8175133\",\n" +
                "\"e_digest\": \"ca0242db9123aef4dc2bb5e3f405fb13_-5:00\",\n" +
                "\"elevation\": \"57\",\n" +
                "\"e_time_zone\": \"-5:00\",\n" +
                "\"path\": \"6252001/5128638/5128581\",\n" +
                "\"landscapes\": {\n" +
                "\"l\": [\n" +
                "{\n" +
                "\"id\": \"640\",\n" +
                "\"name\": \"Empire State Building\",\n" +
                "\"v\": \"9\",\n" +
                "\"geoname_id\": \"5128581\"\n" +
                "},\n" +
                "{\n" +
                "\"id\": \"150\",\n" +
                "\"name\": \"Liberty Statue\",\n" +
                "\"geoname_id\": \"5128581\"\n" +
                "},\n" +
                "{\n" +
                "\"id\": \"203\",\n" +
                "\"name\": \"Lower Manhattan\",\n" +
                "\"geoname_id\": \"5128581\"\n" +
                "},\n" +
                "{\n" +
                "\"geoname_id\": \"5128581\",\n" +
                "\"name\": \"New York skyline\",\n" +
                "\"id\": \"204\"\n" +
                "},\n" +
                "{\n" +
                "\"id\": \"210\",\n" +
                "\"name\": \"Brooklyn Bridge\",\n" +
                "\"geoname_id\": \"5128581\"\n" +
                "},\n" +
                "{\n" +
                "\"id\": \"147\",\n" +
                "\"name\": \"Chrysler Building\",\n" +
                "\"geoname_id\": \"5128581\"\n" +
                "}\n" +
                "]\n" +
                "},\n" +
                "\"country_name\": \"United States\",\n" +
                "\"icao_name\": \"MANHATTAN/DWNTWN\",\n" +
                "\"name\": \"New York\",\n" +
                "\"icao_id\": \"KJRB\"\n" +
                "}\n" +
                "\t\t  },\n" +
                "         {\n" +
                "             \"landscape\": \"com.yowindow.valley\",\n" +
                "\t\t      \"demo\": \"true\",\n" +
                "             \"server\": {\n" +
                "                 \"id\": \"gn:2775220\",\n" +
                "                 \"name\": \"Innsbruck\",\n" +
                "                 \"path\": \"2782113/2763586/2775220\",\n" +
                "                 \"latitude\": \"47.26\",\n" +
                "                 \"longitude\": \"11.39\",\n" +
                "                 \"e_time_zone\": \"2:00\",\n" +
                "                 \"season_map\": \"03.01:naked/03.21:spring/06.21:summer/09.23:autumn/12.01:naked/12.22:winter\",\n" +
                "                 \"icao_id\": \"LOWI\",\n" +
                "                 \"e_digest\": \"6c404058d1c87b2fcb325bec9fc4251a_2:00\",\n" +
                "                 \"currentProviderId\": \"metar\",\n" +
                "                 \"forecastProviderId\": \"yrno\"\n" +
                "             }\n" +
                "         },\n" +
                "\n" +
                "\n" +
                "        {\n" +
                "            \"landscape\": \"com.yowindow.oriental\",\n" +
                "\t\t     \"demo\": \"true\",\n" +
                "\t\t    \"server\": {\n" +
                "                \"id\": \"gn:1850147\",\n" +
                "                \"name\": \"Tokyo\",\n" +
                "                \"path\": \"1861060/1850144/1850147\",\n" +
                "                \"latitude\": \"35.61\",\n" +
                "                \"longitude\": \"139.58\",\n" +
                "                \"e_time_zone\": \"9:00\",\n" +
                "                \"season_map\": \"02.20:spring/03.20:summer/12.05:autumn/12.20:naked\",\n" +
                "                \"icao\": \"RJTT\",\n" +
                "                \"e_digest\": \"676089cc3f26ba1f7b105a10c12e4ad2_9:00\"\n" +
                "            }\n" +
                "        },\n" +
                "        {\n" +
                "            \"landscape\": \"com.yowindow.seaside\",\n" +
                "\t\t     \"demo\": \"true\",\n" +
                "\t\t    \"server\": {\n" +
                "                \"id\": \"gn:5368361\",\n" +
                "                \"name\": \"Los Angeles\",\n" +
                "                \"path\": \"6252001/5332921/5368361\",\n" +
                "                \"latitude\": \"34.05\",\n" +
                "                \"longitude\": \"-118.24\",\n" +
                "                \"e_time_zone\": \"-8:00\",\n" +
                "                \"season_map\": \"02.20:spring/03.20:summer/12.05:autumn/12.20:naked\",\n" +
                "                \"icao\": \"KCQT\",\n" +
                "                \"e_digest\": \"b1daac9c30d379a57eb0ef40a30aac65_-8:00\"\n" +
                "            }\n" +
                "        },\n" +
                "        {\n" +
                "\t\t     \"demo\": \"true\",\n" +
                "\t\t    \"server\": {\n" +
                "                \"id\": \"gn:2643743\",\n" +
                "                \"name\": \"London\",\n" +
                "                \"path\": \"2635167/6269131/2643743\",\n" +
                "                \"latitude\": \"51.51\",\n" +
                "                \"longitude\": \"-0.13\",\n" +
                "                \"e_time_zone\": \"0:00\",\n" +
                "                \"season_map\": \"01.01:winter/03.01:naked/03.20:spring/06.21:summer/09.23:autumn/11.15:naked\",\n" +
                "                \"icao\": \"EGRB\",\n" +
                "                \"e_digest\": \"48d9ed409545983960adac54f78c8802_00:00\",\n" +
                "landscapes: {\n" +
                "l: [\n" +
                "{\n" +
                "id: \"558\",\n" +
                "v: \"2\",\n" +
                "name: \"Parliament\",\n" +
                "geoname_id: \"2643743\"\n" +
                "},\n" +
                "{\n" +
                "name: \"Saint Paul Cathedral\",\n" +
                "v: \"2\",\n" +
                "geoname_id: \"2643743\",\n" +
                "id: \"504\"\n" +
                "},\n" +
                "{\n" +
                "name: \"Tower Bridge\",\n" +
                "v: \"2\",\n" +
                "geoname_id: \"2643743\",\n" +
                "id: \"506\"\n" +
                "},\n" +
                "{\n" +
                "id: \"505\",\n" +
                "name: \"Tower\",\n" +
                "geoname_id: \"2643743\"\n" +
                "},\n" +
                "{\n" +
                "name: \"London skyline\",\n" +
                "geoname_id: \"2643743\",\n" +
                "id: \"502\"\n" +
                "},\n" +
                "{\n" +
                "id: \"501\",\n" +
                "name: \"Buckingham Palace\",\n" +
                "geoname_id: \"2643743\"\n" +
                "}\n" +
                "]\n" +
                "}\n" +
                "            }\n" +
                "       }\n" +
                "\t    ]\n" +
                "       }").getJSONArray("location");

        // Records whether the list itself supplied gn:2640729, so the inline entry is added only
        // when it did not.
        boolean oxfordLocationRead = false;
        for (int i = 0; i < arrayNode.length(); i++) {
            JSONObject jo_inside = arrayNode.getJSONObject(i);
            JSONObject serverNode = JsonUtil.getObject(jo_inside, "server", false);
            // The lookup uses the normalized id, the same form collectIds() uses when it collects
            // ids for writing.
            String id = LocationUtil.normalizeId(JsonUtil.getString(serverNode, "id"));
            if (Util.equal(id, "gn:2640729")) oxfordLocationRead = true;
            boolean added = false;
            LocationInfo info =  LocationInfoCollection.geti().get(id);
            if (info == null) {
                info = new LocationInfo(null);
                added = true;
            }
            // readJson() runs on existing entries too; only the insert depends on added, so an
            // existing entry whose read fails stays in the collection.
            if (info.readJson(jo_inside)) {
                if (added) LocationInfoCollection.geti().put(info);
            }
        }
        if (!oxfordLocationRead) {
            JSONObject oxfordDataJson = new JSONObject("        {\n" +
                    "            \"landscape\": \"com.yowindow.village\",\n" +
                    "\t\t    \"server\": {\n" +
                    "                \"id\": \"gn:2640729\",\n" +
                    "                \"name\": \"Oxford\",\n" +
                    "                \"path\": \"2635167/6269131/2640729\",\n" +
                    "                \"latitude\": \"51.75\",\n" +
                    "                \"longitude\": \"-1.26\",\n" +
                    "                \"e_time_zone\": \"01:00\",\n" +
                    "                \"season_map\": \"02.15:naked/04.01:spring/06.01:summer/09.15:autumn/11.01:naked/12.15:winter\",\n" +
                    "                \"icao\": \"EGTK\",\n" +
                    "                \"e_digest\": \"c2f98733a6e2bbcce98286a1694b0d47_01:00\"\n" +
                    "            }\n" +
                    "        }\n" +
                    "\t    ]\n" +
                    "    }");
            // Built like any other new entry; the throw below stops readAll() and with it load().
            LocationInfo info =  new LocationInfo(null);
            if (info.readJson(oxfordDataJson)) {
                LocationInfoCollection.geti().put(info);
            } else {
                throw new RuntimeException("oxford data are broken");
            }
        }
    }

    /**
     * Replaces the "locations" node with a fresh array built from collectIds(), after first
     * purging landscape files. The home location is required: this throws if the home id has no
     * LocationInfo or was not among the collected ids, while any other id without a LocationInfo
     * is logged and skipped. The ids come from a HashSet, so the array order can change between
     * writes.
     */
    public void writeLocations() {
        HostModel hostModel = Host.getInstance().getHostModel();
        // Removing first means entries no longer collected vanish; the node is rebuilt from
        // scratch on each write.
        JsonUtil.removeByPath(getData(), "locations");
        JSONObject jo =  new JSONObject();;
        JsonUtil.putObject2(getData(), "locations", jo);
        JSONArray array = new JSONArray();
        JsonUtil.putArray(jo, "location", array);
        LocationInfo info;
        HashSet<String> ids = collectIds(); // collect location ids to write
        // Both purges run on cloneCollectedIds() rather than on ids, and they run on every
        // location write, before any entry is written.
        Set<String> cloneIds = LocationInfoCollection.geti().cloneCollectedIds();
        purgeLandscapeFiles(cloneIds);
        purgeUnusedLandscapes(cloneIds);
        String homeId = hostModel.getLocationManager().getHomeId();
        boolean homeFound = false;
        for(String id: ids){
            info = LocationInfoCollection.geti().get(id);
            // Example: with a collected home id that is missing from the collection, this throws;
            // a missing non-home id only logs and is skipped.
            if (homeId != null && Util.equal(homeId, id)) {
                homeFound = true;
                if(info == null) throw new RuntimeException("no info for home id=" + homeId);
            }
            if(info == null) {
                Log.error("writeLocationInfos(), LocationInfo missing, id=" + id);
                continue;
            }
            JSONObject infoJson = new JSONObject();
            info.writeJson(infoJson);
            array.put(infoJson);
        }
        if (homeId != null && !homeFound ) {
            throw new RuntimeException("home id was not collected");
        }
    }

    /**
     * Deletes downloaded landscape directories that no given location and no wallpaper selection
     * uses and that were last used three or more days ago. Keep-ids are short ids parsed from
     * landscape ids starting with "http", and directory names are matched against them directly.
     */
    private void purgeUnusedLandscapes(Set<String> locationIds) {
        File downloadDir = LandscapeFileDownloadTask.getDownloadDir(AppContext.getInstance().getContext());
        if (downloadDir == null || !downloadDir.exists()) {
            return;
        }

        final Set<String> keepIds = new HashSet<>();
        LocationInfoCollection collection = LocationInfoCollection.geti();
         for (String locationId : locationIds) {
             LocationInfo info = collection.get(locationId);
             String landscapeId = info.getLandscapeId();
             if (landscapeId == null) {
                 continue;
             }

             // Ids not starting with "http" are never added to keepIds.
             boolean remote = landscapeId.startsWith("http");
             if (!remote) {
                 continue;
             }

             String shortId = PhotoLandscape.parseShortId(landscapeId);
             keepIds.add(shortId);
         }

        String selectedLandscapeId = WallpaperSettings.getSelectedLandscapeId();
        // A remote landscape selected for the wallpaper counts as used too, so it is kept even
        // when no location refers to it; ids with the bundled prefix are skipped.
        if (!TextUtils.isEmpty(selectedLandscapeId) && !selectedLandscapeId.startsWith("com.yowindow")) {
            boolean remote = selectedLandscapeId.startsWith("http");
            if (remote) {
                selectedLandscapeId = PhotoLandscape.parseShortId(selectedLandscapeId);
                keepIds.add(selectedLandscapeId);
            }
        }

        // Accepts only directories; a directory is spared when its name is a keep-id or its
        // landscape was used within the last three days.
        File[] files = downloadDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                File file = new File(dir, name);
                if (!file.isDirectory()) {
                    return false;
                }

                if (keepIds.contains(name)) {
                    return false;
                }

                // Example: a last use 2 days ago gives a difference below 3 days (259,200,000 ms),
                // so the directory is kept; at 4 days it is deleted.
                String landscapeId = PhotoLandscape.composeRemoteLandscapeId(name);
                long timeMillis = LandscapeUsageStore.getLastUseTimestamp(landscapeId);
                long currentTime = System.currentTimeMillis();
                if (currentTime - timeMillis < TimeUnit.DAYS.toMillis(3)) {
                    return false;
                }
                return true;
            }
        });

        // listFiles() returns null when the directory cannot be listed.
        if (files == null) {
            return;
        }

        if (files.length > 0) {
            Log.log("Options", "purgeUnusedDownloadedLandscapes: total to remove %d", files.length);
        }

        for (File file : files) {
            FileUtils.deleteRecursively(file);
        }
    }

    /**
     * Builds the id set for writing: the host model's used location ids, the normalized home id,
     * and every collection entry that has a station info, a landscape id or a name. Entries with
     * none of these three are left out of the saved list unless they are used or home.
     */
    public  HashSet<String> collectIds() {
        HostModel hostModel = Host.getInstance().getHostModel();
        HashSet<String> subscribed = hostModel.getUsedLocationIds();
        String homeId = hostModel.getLocationManager().getHomeId();
        if (homeId != null) subscribed.add(LocationUtil.normalizeId(homeId));
        LocationInfo info;
        for(Map.Entry<String,LocationInfo> pair : LocationInfoCollection.geti().getMap().entrySet()) {
            String id = LocationUtil.normalizeId(pair.getKey());
            info = pair.getValue();
            if ((info.getStationInfo() != null || info.getLandscapeId() != null || info.getName() != null) && !subscribed.contains(id)) subscribed.add(id);
        }
        return subscribed;
    }

    private void purgeLandscapeFiles(final Set<String> ids) {
        final HashSet<String> usedLandscapeIds = new HashSet<String>();
        for (String id : ids) {
            LocationInfo info = LocationInfoCollection.geti().get(id);
            String landscapeId = info.getLandscapeId();
            if (!TextUtils.isEmpty(landscapeId)) {
                if (PathUtil.isFileUrl(landscapeId) || landscapeId.startsWith("/")) {
                    String path = landscapeId;
                    if (PathUtil.isFileUrl(landscapeId)) {
                        path = landscapeId.replace("file://", "");
                    }
                    usedLandscapeIds.add(path);
                }
            }
        }
        String selectedLandscapeId = WallpaperSettings.getSelectedLandscapeId();
        if (!TextUtils.isEmpty(selectedLandscapeId)) {
            String landscapeId = selectedLandscapeId;
            if (PathUtil.isFileUrl(landscapeId) || landscapeId.startsWith("/")) {
                String path = landscapeId.replace("file://", "");
                usedLandscapeIds.add(path);
            }
        }

        Host host = Host.getInstance();
        String dirPath = new NameGenerator(host).getDirPath(4);
        File rootDir = new File(dirPath);
        // Nothing to purge when the directory does not exist.
        if(!rootDir.exists()) return;

        FileFilter oldFilesFilter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                // Matching is by exact string, so a path stored in any other form than the
                // absolute path counts as unused.
                boolean has = usedLandscapeIds.contains(file.getAbsolutePath());
                return !has;
            }
        };

        File[] purgeFiles = rootDir.listFiles(oldFilesFilter);
        if(purgeFiles != null && purgeFiles.length > 0) {
            for(File file: purgeFiles) {
                Log.log("purging landscape, file: " + file.getPath());
                file.delete();
            }
        }
    }

    /**
     * Loads the recent and favorite location lists into the location manager, then sets
     * hostModel.autoLocate. Four cases: both nodes stored are read as they are; neither stored
     * gives both the same default six-id list; only recents stored gives default favorites; only
     * favorites stored is the migration case, where the favorites are read as recents with
     * RECENT_MIGRATION_OPTION and also as favorites.
     */
    private void readLocationManager() throws JSONException {
        HostModel hostModel = Host.getInstance().getHostModel();
        LocationManager locationManager = hostModel.getLocationManager();

        // The casts assume each node, when present, is a JSON object.
        JSONObject recentNode = (JSONObject)JsonUtil.getValue(getData(), "recentLocations");
        JSONObject favoriteNode = (JSONObject)JsonUtil.getValue(getData(), "favoriteLocations");
        boolean hasFavoriteNode = favoriteNode != null;
        boolean migrationIsNeeded = hasFavoriteNode && recentNode == null;
        Log.log("Options","readLocationManager: migrationNeeded=%b, hasFavorites=%b", migrationIsNeeded, hasFavoriteNode);
        if (!migrationIsNeeded) {
            if (recentNode == null) {
                recentNode = new JSONObject("\t\t    {\t\t" +
                        "      location: [ \t\t\t\t" +
                        "{id:\"gn:3067696\"}," +
                        "\n\t\t\t\t{id:\"gn:5128581\"}," +
                        "\n\t\t\t\t{id:\"gn:2775220\"}," +
                        "\n\t\t\t  \t{ id:\"gn:1850147\"}," +
                        "\n\t\t\t  \t{ id:\"gn:5368361\"}," +
                        "\n\t\t      \t{ id:\"gn:2643743\"}\n\t\t\t\t]\n" +
                        "\t\t    }");
            }
            if (!hasFavoriteNode) {
                favoriteNode = new JSONObject("\t\t    {\t\t" +
                        "      location: [ \t\t\t\t" +
                        "{id:\"gn:3067696\"}," +
                        "\n\t\t\t\t{id:\"gn:5128581\"}," +
                        "\n\t\t\t\t{id:\"gn:2775220\"}," +
                        "\n\t\t\t  \t{ id:\"gn:1850147\"}," +
                        "\n\t\t\t  \t{ id:\"gn:5368361\"}," +
                        "\n\t\t      \t{ id:\"gn:2643743\"}\n\t\t\t\t]\n" +
                        "\t\t    }");
            }
        }

        if (migrationIsNeeded) {
            // old options have favorites only, they become the recent locations
            locationManager.readRecentLocationsJson(favoriteNode, Constants2.RECENT_MIGRATION_OPTION);
        } else {
            locationManager.readRecentLocationsJson(recentNode);
        }

        locationManager.readFavoriteLocationsJson(favoriteNode);
        locationManager.apply();
        // autoLocate is true exactly when getHomeId() is non-null after apply().
        boolean autoLocate = locationManager.getHomeId() != null;
        locationManager.getHomeId();
        hostModel.autoLocate = autoLocate;

    }

    /**
     * Replaces both nodes with fresh objects filled by the location manager, so entries removed
     * from the manager vanish from the tree. The keys match those readLocationManager() reads, and
     * once recentLocations is written, later loads no longer take the migration path.
     */
    public void writeLocationManager() {
        HostModel hostModel = Host.getInstance().getHostModel();
        LocationManager locationManager = hostModel.getLocationManager();

        JsonUtil.removeByPath(getData(), "favoriteLocations");
        JSONObject favoriteNode =  new JSONObject();;
        JsonUtil.putObject2(getData(), "favoriteLocations", favoriteNode);
        locationManager.writeFavoriteLocationsJson(favoriteNode);

        JsonUtil.removeByPath(getData(), "recentLocations");
        JSONObject recentNode =  new JSONObject();;
        JsonUtil.putObject2(getData(), "recentLocations", recentNode);
        locationManager.writeRecentLocationsJson(recentNode);

    }

    /**
     * Rebuilds the favorite landscape list from the bundled defaults only; no stored favorite list
     * is read. The default id comes from "landscapes"/"primary", which writeLandscapes() carries
     * over, or a fixed bundled id when absent.
     */
    private void readFavoriteLandscapes() {
        FavoriteLandscapes manager = Host.getInstance().getHostModel().getFavoriteLandscapes();
        manager.clear();
        loadBundledLandscapes();
        JSONObject landscapesNode = (JSONObject) JsonUtil.getValue(Options.getInstance().getJson(), "landscapes");
        String primary = JsonUtil.getString(landscapesNode, "primary", "com.yowindow.village");
        manager.setDefaultId(primary);
        manager.apply();
    }

    /**
     * Each bundled entry that DefaultLandscapes.buildInfo() turns into an info is put into
     * LandscapeInfoCollection and marked favorite; a null info is skipped.
     */
    private void loadBundledLandscapes(){
        FavoriteLandscapes favoriteLandscapes = Host.getInstance().getHostModel().getFavoriteLandscapes();
        DefaultLandscapes.LandscapeEntry[] defaultLandscapes = DefaultLandscapes.entries;
        for (int i = 0; i < defaultLandscapes.length; i++) {
            LandscapeInfo info =  DefaultLandscapes.buildInfo("landscape", defaultLandscapes[i]);
            if (info == null) continue;
            LandscapeInfoCollection.geti().put(info);
            favoriteLandscapes.add(info.getId());
        }
    }

    /**
     * removeByPath() followed by a create-capable getObject() writes a fresh "landscapes" node.
     * A "primary" key stored under it is carried over to the fresh node.
     */
    private void writeLandscapes() {
        LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
        JSONObject oldNode = (JSONObject) JsonUtil.getValue(getData(), "landscapes");
        // optString with a null fallback yields null when the key is absent, and then no "primary"
        // is written.
        String primary = oldNode != null ? oldNode.optString("primary", null) : null;
        JsonUtil.removeByPath(getData(), "landscapes");
        JSONObject landscapesNode = JsonUtil.getObject(getData(), "landscapes", true);
        if (primary != null) {
            try {
                landscapesNode.put("primary", primary);
            } catch (JSONException e) {
                Log.error(Util.stackTraceToString(e));
            }
        }
        // The array name "landscape" is the one readLandscapes() reads back.
        JSONArray landscapeArray = JsonUtil.getArray(landscapesNode, "landscape", true);
        collection.writeJson(landscapeArray);
    }

    /**
     * Reads stored landscapes into the collection only when both the node and its "landscape"
     * array exist; otherwise the collection keeps just what readFavoriteLandscapes() put there
     * earlier in readAll().
     */
    private void readLandscapes() throws JSONException {
        LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
        JSONObject landscapesNode = (JSONObject) JsonUtil.getValue(getData(), "landscapes");
        if (landscapesNode != null) {
            JSONArray landscapeArray = (JSONArray) JsonUtil.getValue(landscapesNode, "landscape");
            if (landscapeArray != null) {
                collection.readJson(landscapeArray);
            }
        }
    }

    /**
     * Set by getInstance() on first call without locking; getMainThreadInstance() limits such
     * calls to the main thread.
     */
    private static Options instance;

    /**
     * Leaves the widget config as it is when no "widgets" node is stored.
     */
    private void readWidgets() throws JSONException {
        HostModel hostModel = Host.getInstance().getHostModel();
        WidgetConfig config = hostModel.getWidgetConfig();
        JSONObject object = (JSONObject) JsonUtil.getValue(getData(), "widgets");
        if (object != null) {
            config.fromJson(object);
        }
    }

    /**
     * Replaces "widgets" with a fresh object that config.toJson() fills.
     */
    private void writeWidgets() throws JSONException {
        HostModel hostModel = Host.getInstance().getHostModel();
        WidgetConfig config = hostModel.getWidgetConfig();
        JsonUtil.removeByPath(getData(), "widgets");
        JSONObject object = new JSONObject();
        getData().put("widgets", object);
        config.toJson(object);
    }


    /**
     * Picks the active unit system: the stored "selected" id, else the manager's default id, and
     * "us" when the id is unknown. Example: a stored "selected" of "xyz" with no such system logs
     * an error and activates "us". For "custom" the stored customUnitSystem node is loaded into
     * that system and validated; if the node is missing the system is used as it is.
     */
    private void readUnitSystem() throws JSONException {
        String systemId = null;
        JSONObject systemNode = JsonUtil.getObject(getData(), "unitSystem");
        if (systemNode != null) {
            systemId = JsonUtil.getString(systemNode, "selected");
        }

        if (systemId == null) {
            systemId = UnitManager.getInstance().getDefaultSystemId();
        }

        UnitSystem system = UnitManager.getInstance().getSystemById(systemId);
        if (system == null) {
            Log.error("Unexpected unit system, id=" + systemId);
            systemId = "us";
            system = UnitManager.getInstance().getSystemById("us");
        }

        if (Util.equal(systemId, "custom")) {
            JSONObject nodeJson = JsonUtil.getObject(systemNode, "customUnitSystem");
            if(nodeJson == null) {
                Log.error("customUnitSystem node missing");
            } else {
                system.fromJson(nodeJson);
                system.validate();
            }
        }

        UnitManager.getInstance().setSystem(systemId);
    }

    /**
     * Writes a fresh "unitSystem" node from the active system; only the custom system also nests
     * its definition under customUnitSystem, which readUnitSystem() reads back.
     */
    private void writeUnitSystem() throws JSONException {
        JSONObject systemJson = JsonUtil.replaceObject(getData(), "unitSystem");
        UnitSystem system = UnitManager.getInstance().getSystem();
        String systemId = system.getId();

        JsonUtil.putString(systemJson, "selected", systemId);
        if (systemId ==  "custom") {
            JSONObject nodeJson = JsonUtil.getObject(systemJson, "customUnitSystem", true);
            system.toJson(nodeJson);
        }
    }

    /**
     * Returns the singleton but throws when called off the main thread; the listeners use it, so
     * their writes stay on that thread.
     */
    @UiThread
    public static Options getMainThreadInstance () {
        if (Thread.currentThread() != AppContext.getInstance().threadController.getThread()) {
            throw new RuntimeException("Not main thread");
        }
        return getInstance();
    }

    /**
     * Creates the singleton on first call; the check and the assignment are not synchronized.
     */
    public static Options getInstance() {
        if (instance == null) instance =  new Options();
        return instance;
    }

    public static Options geti() {
        return getInstance();
    }

    /**
     * Runs a pending validation now.
     */
    public void validate() {
        apply();
    }

    /**
     * isMain true adds the main-thread check; false returns the singleton from any thread.
     */
    public static Options getInstanceFor(boolean isMain) {
        return isMain ? getMainThreadInstance() : getInstance();
    }

    /**
     * Serializes the tree as it is now in memory, which can differ from the last saved file.
     */
    @Override
    public String toString() {
        return JsonUtil.toJsonString(getData());
    }
}
