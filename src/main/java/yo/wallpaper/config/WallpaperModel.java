/*
 * Keeps the wallpaper's own Location, registered with the host location manager under the name
 * "Wallpaper", and a MomentModel built on that location whose astro part tracks live time. dispose
 * releases the moment model first and then the location it depends on, and nulls both.
 */
package yo.wallpaper.config;

import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;

public class WallpaperModel {

    private Location location;

    private MomentModel momentModel;

    public WallpaperModel() {
         location = new Location(Host.getInstance().getHostModel().getLocationManager(), "Wallpaper");
         momentModel = new MomentModel(location, "Wallpaper moment model");
        momentModel.astro.setLiveTracking(true);
    }

    public void dispose() {
        momentModel.dispose();
        momentModel = null;
        location.dispose();
        location = null;
    }

    public Location getLocation() {
        return location;
    }

    public MomentModel getMomentModel() {
        return momentModel;
    }
}
