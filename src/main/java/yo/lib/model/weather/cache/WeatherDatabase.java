/*
 * Room database holding only the weather cache table at schema version 1, exposing its DAO.
 */
package yo.lib.model.weather.cache;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.RoomDatabase;

@Database( entities = {WeatherCacheEntity.class}, version = 1, exportSchema = true)
    abstract class WeatherDatabase extends RoomDatabase {
    public abstract WeatherDao weatherDao();
}
