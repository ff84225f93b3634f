/*
 * Keeps one process-wide handle to the weather cache database, opened lazily on first use from a
 * file in the app's cache folder. Each public operation is synchronized, reopens the database
 * first if needed, and turns any exception from the DAO into an error log and report, returning
 * null for reads. A cache version stored in default shared preferences decides whether the old
 * database file is deleted before opening. init must run before geti returns anything other than
 * null.
 */
package yo.lib.model.weather.cache;

import android.arch.persistence.room.Room;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.util.List;

import rs.lib.Log2;

public class WeatherDatabaseHolder {

    public static final String LOG_TAG = "WeatherDatabaseHolder";
    private static final String PREF_WEATHER_CACHE_VERSION = "pref_weather_cache_version";

    /** A stored cache version below this one makes the database file get deleted */
    public static final int VERSION = 2;

    private static WeatherDatabaseHolder ourInstance;
    private final Context myContext;
    /**
     * Null until the first operation; it is rebuilt when its file is found missing.
     */
    private WeatherDatabase myDatabase;

    private WeatherDatabaseHolder(Context context) {
        log("init");
        myContext = context;
    }

    @MainThread
    public static void init(Context context) {
        // A second call keeps the first instance and ignores the new context.
        if (ourInstance == null) {
            ourInstance = new WeatherDatabaseHolder(context);
        }
    }

    public static WeatherDatabaseHolder geti() {
        return ourInstance;
    }

    @Nullable
    public synchronized List<WeatherCacheEntity> getAll() {
        initializeDatabase();
        WeatherDao dao = myDatabase.weatherDao();
        try {
            return dao.getAll();
        }
        catch (Exception e) {
            Log2.logError("getAll: error", e);
            reportError("getAll", e);
            return null;
        }
    }

    public synchronized void insertAll(WeatherCacheEntity... entities) {
        initializeDatabase();
        WeatherDao dao = myDatabase.weatherDao();
        try {
            dao.insertAll(entities);
        }
        catch (Exception e) {
            Log2.logError("insertAll: error", e);
            reportError("insertAll", e);
        }
    }

    public synchronized void deleteAll(WeatherCacheEntity... entities) {
        initializeDatabase();
        WeatherDao dao = myDatabase.weatherDao();
        try {
            dao.deleteAll(entities);
        }
        catch (Exception e) {
            Log2.logError("deleteAll: error", e);
            reportError("deleteAll", e);
        }
    }

    @Nullable
    public synchronized WeatherCacheEntity getEntity(String locationId, String requestId, String providerId) {
        initializeDatabase();
        WeatherDao dao = myDatabase.weatherDao();
        try {
            return dao.getEntity(locationId, requestId, providerId);
        }
        catch (Exception e) {
            Log2.logError("getEntity: error", e);
            reportError("getEntity", e);
            return null;
        }
    }

    private void reportError(String operation, Exception e) {
        log("reportError: operation=%s, error=%s", operation, e);
        // Sends one report per failure, carrying the operation name, the exception message and the
        // full stack trace.
        Log2.reportError("Weather database operation error", "operation: " + operation + ";exception: " + e.getMessage() + ";stacktrace: " + Log.getStackTraceString(e));
    }

    private void initializeDatabase() {
        // An open database whose file still exists is reused as is; if the file is gone, the old
        // handle is closed and a new one is built below.
        if (myDatabase != null) {
            if (useCacheFolder() && !getDatabaseCacheFile().exists()) {
                log("initializeDatabase: database file missing!");
                myDatabase.close();
            }
            else {
                return;
            }
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(myContext);
        // A missing preference reads as 0, so a first run with VERSION 2 deletes any existing file
        // and stores 2; later runs read 2 and keep the file. This version is separate from the
        // Room schema version.
        int version = prefs.getInt(PREF_WEATHER_CACHE_VERSION, 0);
        if (version < VERSION) {
            deleteDatabase();
            // commit writes synchronously, so the new version is stored before the database is
            // opened again.
            prefs.edit().putInt(PREF_WEATHER_CACHE_VERSION, VERSION).commit();
        }
        long t = System.currentTimeMillis();
        String name = getDatabaseName();
        log("initializeDatabase: %s ...", name);
        myDatabase = Room.databaseBuilder(myContext, WeatherDatabase.class, name).build();
        Log2.log(LOG_TAG, "initializeDatabase: finished in time %d ms", System.currentTimeMillis() - t);
    }

    private void deleteDatabase() {
        log("deleteDatabase");
        // Only the single database file in the cache folder is deleted; the other branch would ask
        // Context.deleteDatabase to remove the named database instead.
        if (useCacheFolder()) {
            File file = getDatabaseCacheFile();
            file.delete();
        }
        else {
            myContext.deleteDatabase(getDatabaseName());
        }
    }

    private String getDatabaseName() {
        return useCacheFolder() ? getDatabaseCacheFile().getAbsolutePath() : "weather.db";
    }

    private File getDatabaseCacheFile() {
        return new File(myContext.getCacheDir(), "weather.db");
    }

    private void log(String msg, Object...args) {
    }

    private static boolean useCacheFolder() {
        return true;
    }

}
