/*
 * Per-widget data: a Location set to the widget's saved location id, a MomentModel over that
 * location, and a weather icon picker. The WidgetState is kept by reference, so later edits to its
 * locationId are not applied to the already created Location. dispose releases the moment model
 * before the location it uses and nulls both, after which their getters return null.
 */
package yo.widget;

import rs.lib.Constants2;

import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.ui.weather.WeatherIconPicker;

public class WidgetModel {
    protected WeatherIconPicker iconPicker;
    private Location location;
    private MomentModel momentModel;
    private WidgetState widgetData;

    public WidgetModel(WidgetState state) {
        this.widgetData = state;
        // Each widget gets its own Location, built from the shared location manager.
        this.location = new Location(Host.getInstance().getHostModel().getLocationManager(), "Widget");
        this.location.setId(this.widgetData.locationId);
        // The expiration-age flag is set only for current weather. The connection-detection
        // setting below goes to both the current and the forecast updaters.
        this.location.weather.current.presentationSafeExpirationAge = true;
        boolean connectionDetectionSupported = Constants2.isConnectionDetectionSupported();
        this.location.weather.current.getAutoUpdater().setConnectionDetectionSupported(connectionDetectionSupported);
        this.location.weather.forecast.getAutoUpdater().setConnectionDetectionSupported(connectionDetectionSupported);
        this.momentModel = new MomentModel(this.location, "widget model, id=" + state.widgetId);
        this.iconPicker = new WeatherIconPicker();
    }

    public void dispose() {
        // The moment model is built on the location, so it is released first.
        this.momentModel.dispose();
        this.momentModel = null;
        this.location.dispose();
        this.location = null;
    }

    public Location getLocation() {
        return this.location;
    }

    public MomentModel getMomentModel() {
        return this.momentModel;
    }

    public WidgetState getWidgetData() {
        return this.widgetData;
    }

    public WeatherIconPicker getIconPicker() {
        return this.iconPicker;
    }
}
