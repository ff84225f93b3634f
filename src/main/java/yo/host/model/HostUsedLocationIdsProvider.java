package yo.host.model;

import java.util.Set;

import yo.host.Host;
import yo.lib.model.weather.cache.WeatherCache;

/**
 * Tells the weather cache which locations are still in use, so that it keeps their weather.
 */
public class HostUsedLocationIdsProvider extends WeatherCache.UsedLocationIdsProvider {
    /**
     * Needs Host's instance and its model to exist; the set is built fresh on each call.
     */
    @Override
    public Set<String> provideUsedLocationIds() {
        return Host.getInstance().getHostModel().getUsedLocationIds();
    }
}
