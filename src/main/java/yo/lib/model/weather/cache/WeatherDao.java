/*
 * Declares the Room queries over the weather table: read every row, fetch one row by location,
 * request and provider ids, insert rows that replace any with the same key, and delete rows.
 */
package yo.lib.model.weather.cache;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import java.util.List;

@Dao
public interface WeatherDao {
    @Query("SELECT * FROM weather")
    List<WeatherCacheEntity> getAll();

    /**
     * Matching uses LIKE, so % and _ in an argument act as wildcards.
     */
    @Query("SELECT * FROM weather WHERE locationId LIKE :locationId AND requestId LIKE :requestId AND internalProviderId LIKE :providerId LIMIT 1")
    WeatherCacheEntity getEntity(String locationId, String requestId, String providerId);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(WeatherCacheEntity... entities);

    @Delete
    void deleteAll(WeatherCacheEntity... entities);

}
