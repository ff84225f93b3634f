/*
 * Implements the weather DAO on a Room database with explicitly bound SQL statements. Two
 * adapters, built once in the constructor, hold the insert-or-replace and delete statements and
 * copy an entity's fields into their placeholders; the write methods run them inside one database
 * transaction. The read methods bind arguments into a pooled query, walk the resulting cursor, and
 * rebuild entities column by column, turning stored json and error text back into objects through
 * EntityTypeConverter. Every cursor and query is closed or released in a finally block, so a
 * failed read still frees them.
 */
package yo.lib.model.weather.cache;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class WeatherDao_Impl implements WeatherDao {
  /**
   * Every method here runs its transactions and queries through this database, and both adapters
   * compile their statements against it.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfWeatherCacheEntity;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfWeatherCacheEntity;

  public WeatherDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // REPLACE means a row with the same locationId, requestId and internalProviderId is removed
    // and the new one written, so storing a fresh download for the same three ids overwrites the
    // old cache entry.
    this.__insertionAdapterOfWeatherCacheEntity = new EntityInsertionAdapter<WeatherCacheEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `weather`(`locationId`,`requestId`,`internalProviderId`,`json`,`successfulDownloadTime`,`downloadTime`,`expireAgeSec`,`error`,`stationId`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, WeatherCacheEntity value) {
        if (value.getLocationId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getLocationId());
        }
        if (value.getRequestId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getRequestId());
        }
        if (value.getInternalProviderId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getInternalProviderId());
        }
        // The json object is stored as text; if the converter yields null, the column gets NULL.
        final String _tmp = EntityTypeConverter.jsonToString(value.getJson());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp);
        }
        if (value.getSuccessfulDownloadTime() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getSuccessfulDownloadTime());
        }
        if (value.getDownloadTime() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getDownloadTime());
        }
        // expireAgeSec is bound as a number with no null check.
        stmt.bindLong(7, value.getExpireAgeSec());
        final String _tmp_1 = EntityTypeConverter.errorToString(value.getError());
        if (_tmp_1 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp_1);
        }
        if (value.getStationId() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getStationId());
        }
      }
    };
    // Rows are matched by the three key columns only, and the entity's other fields are ignored,
    // so an entity with just its ids set is enough to delete a row.
    this.__deletionAdapterOfWeatherCacheEntity = new EntityDeletionOrUpdateAdapter<WeatherCacheEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `weather` WHERE `locationId` = ? AND `requestId` = ? AND `internalProviderId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, WeatherCacheEntity value) {
        if (value.getLocationId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getLocationId());
        }
        if (value.getRequestId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getRequestId());
        }
        if (value.getInternalProviderId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getInternalProviderId());
        }
      }
    };
  }

  @Override
  public void insertAll(WeatherCacheEntity... entities) {
    // All entities are written in one transaction: if any insert throws, setTransactionSuccessful
    // is skipped and endTransaction rolls back every row from this call.
    __db.beginTransaction();
    try {
      __insertionAdapterOfWeatherCacheEntity.insert(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll(WeatherCacheEntity... entities) {
    __db.beginTransaction();
    try {
      // handleMultiple runs the delete statement once for each entity; an entity with no matching
      // row deletes nothing and raises no error.
      __deletionAdapterOfWeatherCacheEntity.handleMultiple(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<WeatherCacheEntity> getAll() {
    final String _sql = "SELECT * FROM weather";
    // The query takes no arguments; it comes from a shared pool and must be released, which the
    // finally block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up by name once, before the loop; getColumnIndexOrThrow throws
      // IllegalArgumentException if the table lacks a column.
      final int _cursorIndexOfLocationId = _cursor.getColumnIndexOrThrow("locationId");
      final int _cursorIndexOfRequestId = _cursor.getColumnIndexOrThrow("requestId");
      final int _cursorIndexOfInternalProviderId = _cursor.getColumnIndexOrThrow("internalProviderId");
      final int _cursorIndexOfJson = _cursor.getColumnIndexOrThrow("json");
      final int _cursorIndexOfSuccessfulDownloadTime = _cursor.getColumnIndexOrThrow("successfulDownloadTime");
      final int _cursorIndexOfDownloadTime = _cursor.getColumnIndexOrThrow("downloadTime");
      final int _cursorIndexOfExpireAgeSec = _cursor.getColumnIndexOrThrow("expireAgeSec");
      final int _cursorIndexOfError = _cursor.getColumnIndexOrThrow("error");
      final int _cursorIndexOfStationId = _cursor.getColumnIndexOrThrow("stationId");
      // The list is sized from the row count; an empty table gives an empty list, not null.
      final List<WeatherCacheEntity> _result = new ArrayList<WeatherCacheEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final WeatherCacheEntity _item;
        _item = new WeatherCacheEntity();
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfLocationId);
        _item.setLocationId(_tmp);
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfRequestId);
        _item.setRequestId(_tmp_1);
        final String _tmp_2;
        _tmp_2 = _cursor.getString(_cursorIndexOfInternalProviderId);
        _item.setInternalProviderId(_tmp_2);
        final String _tmp_4;
        _tmp_4 = _cursor.getString(_cursorIndexOfJson);
        // jsonFromString rebuilds the json object from the stored text; a NULL column reaches it
        // as null.
        _item.setJson(EntityTypeConverter.jsonFromString(_tmp_4));
        final String _tmp_5;
        _tmp_5 = _cursor.getString(_cursorIndexOfSuccessfulDownloadTime);
        _item.setSuccessfulDownloadTime(_tmp_5);
        final String _tmp_6;
        _tmp_6 = _cursor.getString(_cursorIndexOfDownloadTime);
        _item.setDownloadTime(_tmp_6);
        final int _tmp_7;
        _tmp_7 = _cursor.getInt(_cursorIndexOfExpireAgeSec);
        _item.setExpireAgeSec(_tmp_7);
        final String _tmp_9;
        _tmp_9 = _cursor.getString(_cursorIndexOfError);
        // The stored error text is turned back into an error object through
        // EntityTypeConverter.fromString.
        _item.setError(EntityTypeConverter.fromString(_tmp_9));
        final String _tmp_10;
        _tmp_10 = _cursor.getString(_cursorIndexOfStationId);
        _item.setStationId(_tmp_10);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public WeatherCacheEntity getEntity(String locationId, String requestId, String providerId) {
    final String _sql = "SELECT * FROM weather WHERE locationId LIKE ? AND requestId LIKE ? AND internalProviderId LIKE ? LIMIT 1";
    // There are three arguments, bound in order: locationId to 1, requestId to 2, providerId to 3.
    // A null argument binds NULL, and NULL LIKE anything is never true, so the query finds no row.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (locationId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, locationId);
    }
    _argIndex = 2;
    if (requestId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, requestId);
    }
    _argIndex = 3;
    if (providerId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, providerId);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfLocationId = _cursor.getColumnIndexOrThrow("locationId");
      final int _cursorIndexOfRequestId = _cursor.getColumnIndexOrThrow("requestId");
      final int _cursorIndexOfInternalProviderId = _cursor.getColumnIndexOrThrow("internalProviderId");
      final int _cursorIndexOfJson = _cursor.getColumnIndexOrThrow("json");
      final int _cursorIndexOfSuccessfulDownloadTime = _cursor.getColumnIndexOrThrow("successfulDownloadTime");
      final int _cursorIndexOfDownloadTime = _cursor.getColumnIndexOrThrow("downloadTime");
      final int _cursorIndexOfExpireAgeSec = _cursor.getColumnIndexOrThrow("expireAgeSec");
      final int _cursorIndexOfError = _cursor.getColumnIndexOrThrow("error");
      final int _cursorIndexOfStationId = _cursor.getColumnIndexOrThrow("stationId");
      final WeatherCacheEntity _result;
      // moveToFirst is false when nothing matched, and the method then returns null. Because of
      // LIMIT 1, at most one row is read even if the LIKE patterns match several.
      if(_cursor.moveToFirst()) {
        _result = new WeatherCacheEntity();
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfLocationId);
        _result.setLocationId(_tmp);
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfRequestId);
        _result.setRequestId(_tmp_1);
        final String _tmp_2;
        _tmp_2 = _cursor.getString(_cursorIndexOfInternalProviderId);
        _result.setInternalProviderId(_tmp_2);
        final String _tmp_4;
        _tmp_4 = _cursor.getString(_cursorIndexOfJson);
        _result.setJson(EntityTypeConverter.jsonFromString(_tmp_4));
        final String _tmp_5;
        _tmp_5 = _cursor.getString(_cursorIndexOfSuccessfulDownloadTime);
        _result.setSuccessfulDownloadTime(_tmp_5);
        final String _tmp_6;
        _tmp_6 = _cursor.getString(_cursorIndexOfDownloadTime);
        _result.setDownloadTime(_tmp_6);
        final int _tmp_7;
        _tmp_7 = _cursor.getInt(_cursorIndexOfExpireAgeSec);
        _result.setExpireAgeSec(_tmp_7);
        final String _tmp_9;
        _tmp_9 = _cursor.getString(_cursorIndexOfError);
        _result.setError(EntityTypeConverter.fromString(_tmp_9));
        final String _tmp_10;
        _tmp_10 = _cursor.getString(_cursorIndexOfStationId);
        _result.setStationId(_tmp_10);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // This runs on both the found path and the empty path, and also when reading a column
      // throws.
      _cursor.close();
      _statement.release();
    }
  }
}
