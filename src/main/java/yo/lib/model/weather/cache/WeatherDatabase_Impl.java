/*
 * Concrete Room database for the weather cache; it supplies the SQLite open helper, the
 * table-change tracker and the DAO. The open helper's delegate creates the weather table with its
 * composite primary key and unique index, records the schema's identity hash, and on open hands
 * the database to Room and any registered callbacks. During a migration it compares the live table
 * with the expected column and index layout and fails on any difference.
 */
package yo.lib.model.weather.cache;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public class WeatherDatabase_Impl extends WeatherDatabase {
  /**
   * volatile, so the double-checked creation in weatherDao publishes a fully built DAO to other
   * threads.
   */
  private volatile WeatherDao _weatherDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate version 1 matches the @Database version, and the hash string passed at the end is
    // the same one inserted into room_master_table in createAllTables; Room compares the stored
    // and expected hashes on open.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The primary key spans locationId, requestId and internalProviderId, the same columns
        // that INSERT OR REPLACE and the delete statement key on.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `weather` (`locationId` TEXT NOT NULL, `requestId` TEXT NOT NULL, `internalProviderId` TEXT NOT NULL, `json` TEXT, `successfulDownloadTime` TEXT, `downloadTime` TEXT, `expireAgeSec` INTEGER NOT NULL, `error` TEXT, `stationId` TEXT, PRIMARY KEY(`locationId`, `requestId`, `internalProviderId`))");
        _db.execSQL("CREATE UNIQUE INDEX `index_weather_locationId_requestId_internalProviderId` ON `weather` (`locationId`, `requestId`, `internalProviderId`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"fb76444a0bac3bd0c16de25f8c64324f\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `weather`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The opened database is stored before the tracker is set up and the callbacks run, so
        // they can use it.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsWeather = new HashMap<String, TableInfo.Column>(9);
        // The last argument is the column's position in the primary key, 1 to 3 for the key
        // columns and 0 for the rest; the boolean marks the column NOT NULL.
        _columnsWeather.put("locationId", new TableInfo.Column("locationId", "TEXT", true, 1));
        _columnsWeather.put("requestId", new TableInfo.Column("requestId", "TEXT", true, 2));
        _columnsWeather.put("internalProviderId", new TableInfo.Column("internalProviderId", "TEXT", true, 3));
        _columnsWeather.put("json", new TableInfo.Column("json", "TEXT", false, 0));
        _columnsWeather.put("successfulDownloadTime", new TableInfo.Column("successfulDownloadTime", "TEXT", false, 0));
        _columnsWeather.put("downloadTime", new TableInfo.Column("downloadTime", "TEXT", false, 0));
        _columnsWeather.put("expireAgeSec", new TableInfo.Column("expireAgeSec", "INTEGER", true, 0));
        _columnsWeather.put("error", new TableInfo.Column("error", "TEXT", false, 0));
        _columnsWeather.put("stationId", new TableInfo.Column("stationId", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWeather = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWeather = new HashSet<TableInfo.Index>(1);
        _indicesWeather.add(new TableInfo.Index("index_weather_locationId_requestId_internalProviderId", true, Arrays.asList("locationId","requestId","internalProviderId")));
        final TableInfo _infoWeather = new TableInfo("weather", _columnsWeather, _foreignKeysWeather, _indicesWeather);
        final TableInfo _existingWeather = TableInfo.read(_db, "weather");
        // Any difference in columns, types, nullability, key order, foreign keys or indices
        // throws, and the message shows the expected and found layouts.
        if (! _infoWeather.equals(_existingWeather)) {
          throw new IllegalStateException("Migration didn't properly handle weather(yo.lib.model.weather.cache.WeatherCacheEntity).\n"
                  + " Expected:\n" + _infoWeather + "\n"
                  + " Found:\n" + _existingWeather);
        }
      }
    }, "fb76444a0bac3bd0c16de25f8c64324f");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public void clearAllTables() {
    // Throws if called on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // Deletes all rows but keeps the table and schema; the transaction rolls the delete back if
      // it fails.
      _db.execSQL("DELETE FROM `weather`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only the weather table is tracked for change notifications.
    return new InvalidationTracker(this, "weather");
  }

  @Override
  public WeatherDao weatherDao() {
    // Once the DAO exists it is returned without locking; the second null check inside the lock
    // stops two threads from each creating one.
    if (_weatherDao != null) {
      return _weatherDao;
    } else {
      synchronized(this) {
        if(_weatherDao == null) {
          _weatherDao = new WeatherDao_Impl(this);
        }
        return _weatherDao;
      }
    }
  }
}
