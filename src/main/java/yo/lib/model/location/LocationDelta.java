/*
 * Change flags that Location gathers between apply() calls. all marks everything as changed,
 * switched marks an id switch, and weather holds the weather delta, or null when weather did not
 * change.
 */
package yo.lib.model.location;

import yo.lib.model.location.weather.LocationWeatherDelta;

public class LocationDelta {
    public boolean all = false;
    public boolean switched = false;
    public boolean info = false;
    public boolean home = false;
    public boolean transientLocation = false;
    public LocationWeatherDelta weather = null;

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result
        .append("all=").append(all)
        .append("\ninfo=").append(info)
        .append("\nweather=").append(weather)
        .append("\nhome=").append(home)
        .append("\ntransient=").append(transientLocation);
        return result.toString();
    }
}
