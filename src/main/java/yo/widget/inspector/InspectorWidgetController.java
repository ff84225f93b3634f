/*
 * Drives the large weather widget. On start it requests a redraw, listens for moment-model and
 * settings-store changes, and refreshes a WeatherWidgetConfigurator. Each redraw goes through
 * updateViews, which builds RemoteViews with createRemoteViews, adds tap targets for refresh and
 * for the configuration screen, lets the configurator fill its views, and then pushes the result
 * to AppWidgetManager. createRemoteViews chooses a layout from the reported minimum height and
 * returns null when the location is unknown. onDispose removes the same listeners and destroys the
 * configurator, so it must come after onStarted.
 */
package yo.widget.inspector;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.RemoteViews;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.CoreUtil;

import yo.app.R;
import yo.host.Host;
import yo.host.WidgetMomentChangeEvent;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelUtil;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;
import yo.widget.WeatherWidgetConfigurator;
import yo.widget.WidgetController;
import yo.widget.WidgetState;

public class InspectorWidgetController extends WidgetController {

    /**
     * Any change to the moment model only schedules a redraw; the views are rebuilt from the model
     * at draw time.
     */
    private EventListener changeListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            requestUpdate();
        }
    };
    private EventListener locationListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            // Every event on the settings store's changedSignal is cast to
            // WidgetMomentChangeEvent, so that signal may only carry this type while the widget
            // listens.
            WidgetMomentChangeEvent e = (WidgetMomentChangeEvent) event;
            // The event is matched on both the plain and the resolved id, so an event naming the
            // resolved location still reaches a widget set to an unresolved id; equalsNullSafe
            // lets either side be null.
            if (CoreUtil.equalsNullSafe(data.getLocation().getId(), e.locationId)
                    || CoreUtil.equalsNullSafe(data.getLocation().getResolvedId(), e.locationId)) {
                MomentModel momentModel = data.getMomentModel();
                // The event's moment is copied in, then invalidateAll and apply run in that order,
                // so the model is recomputed from the new moment before the redraw reads it.
                momentModel.moment.assign(e.moment);
                momentModel.invalidateAll();
                momentModel.apply();
            }
            // A redraw is requested even when the event names another location.
            requestUpdate();
        }
    };
    /**
     * Created in the constructor and set to null in onDispose, so updateViews must not run after
     * disposal.
     */
    private WeatherWidgetConfigurator updater;
    public InspectorWidgetController(Context context, WidgetState state) {
        super(context, state);
        updater = new WeatherWidgetConfigurator(this);
    }

    @Override
    protected void onStarted() {
        // The first redraw is requested before the listeners are attached, so the widget shows
        // current data without waiting for a change event.
        requestUpdate();
        data.getMomentModel().onChange.add(changeListener);
        Host.getInstance().getSettingsStore().changedSignal.add(locationListener);
        updater.refresh();
    }

    @Override
    protected void onDispose() {
        // The configurator is destroyed and then cleared to release it; the listeners are removed
        // afterwards in the same order they were added in onStarted.
        updater.destroy();
        updater = null;
        data.getMomentModel().onChange.remove(changeListener);
        Host.getInstance().getSettingsStore().changedSignal.remove(locationListener);
    }

    @Override
    @SuppressLint({"NewApi", "InlinedApi"})
    protected void updateViews() {
        RemoteViews views = createRemoteViews();
        // When the location is unknown the widget is left as it was, because updateAppWidget is
        // never reached.
        if (views == null) {
            return;
        }
        PendingIntent refreshIntent = createRefreshPendingIntent();
        // Tapping anywhere on the root refreshes the widget; the configuration button below gets
        // its own, separate target.
        views.setOnClickPendingIntent(R.id.root, refreshIntent);

        // The configurator fills its views after the root click is set and before the settings
        // button is wired.
        updater.fillViews(views);

        // each pending intent gets its own request code
        requestCode++;
        Intent settingsIntent = createIntent(InspectorWidgetConfigurationActivity.class);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent instead of
        // keeping the old ones.
        PendingIntent settingsPendingIntent = PendingIntent.getActivity(context, requestCode, settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.btn_configuration, settingsPendingIntent);

        setupRefreshButton(views);


        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Sends the complete views for this widget id; the system replaces whatever it showed
        // before.
        appWidgetManager.updateAppWidget(getWidgetId(), views);
    }

    @Override
    @Nullable
    public RemoteViews createRemoteViews()
    {
        int v;
        int version = Build.VERSION.SDK_INT;
        RemoteViews views;
        int layoutId = R.layout.inspector_widget_layout;
        // Widget size options exist only from API 16, so older devices always get the base layout
        // with the default visibility of line4.
        if (version >= 16) {
            int expectedHeight = getWidgetOptions().getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
            // For example, a min height of 150 selects the 145 layout and shows line4; 140 keeps
            // the base layout but still shows line4; 130 keeps the base layout and hides line4.
            if (expectedHeight >= 145) {
                layoutId = R.layout.inspector_widget_layout_145;
            }

            views = new RemoteViews(context.getPackageName(), layoutId);

            // v is a 0/1 flag for line4, set when the height is strictly above 130.
            v = 0;
            if (expectedHeight > 130) {
                v = 1;
            }
            views.setViewVisibility(R.id.line4,  v == 1?View.VISIBLE : View.GONE);
        }
        else {
            views = new RemoteViews(context.getPackageName(), layoutId);
        }

        // The background is styled before any text is filled.
        updateBackground(views, R.id.widget_background);


        // The lookup uses the resolved id, while the location listener also accepts the plain id.
        String id = data.getLocation().getResolvedId();

        LocationInfoCollection collection = LocationInfoCollection.geti();
        LocationInfo info = collection.get(id);
        // An unknown location is logged and yields null; updateViews then skips this update.
        if (info == null) {
            Log2.warning("WidgetController.updateRemoteViews(), info is null, locationId=" + id + ", skipped");
            return null;
        }

        MomentModel moment = data.getMomentModel();
        // All the weather text below comes from this one Weather object and the sun times from the
        // same moment model, so the fields stay consistent with each other.
        Weather weather = moment.weather;

        setTextAndColor(views, R.id.location_name, info.getName());
        setTextAndColor(views, R.id.temperature, WeatherUtil.formatTemperature(weather, false));
        updateWeatherIcon(views, R.id.weather_icon);
        setTextAndColor(views, R.id.wind, WeatherUtil.formatWindSpeed(weather) + " " + WeatherUtil.formatWindDirection(weather));
        setTextAndColor(views, R.id.description, WeatherUtil.formatDescription(weather));
        updatePressure(views, R.id.pressure);
        setTextAndColor(views, R.id.feels_like, WeatherUtil.formatFeelsLike(weather));
        setTextAndColor(views, R.id.humidity, WeatherUtil.formatHumidity(weather));
        setTextAndColor(views, R.id.update_time, WeatherUtil.formatUpdateTime(weather));
        setTextAndColor(views, R.id.dew_point, WeatherUtil.formatDewPoint(weather));
        setTextAndColor(views, R.id.sunrise, MomentModelUtil.formatSunrise(moment));
        setTextAndColor(views, R.id.sunset, MomentModelUtil.formatSunset(moment));

        // If no state is stored for this widget id, the buttons container keeps its visibility
        // from the layout.
        WidgetState state = getStyle().getWidget(getWidgetId());
        if (state != null) {
            views.setViewVisibility(R.id.buttons_container, state.getShowControls() ? View.VISIBLE : View.GONE);
        }
        updateConfigButtons(views);

        return views;
    }

    @Override
    public void onRestore(Bundle bundle) {
        super.onRestore(bundle);
        // The redraw runs after the base restore so that it uses the restored state.
        requestUpdate();
    }

    @Override
    public void onResume() {
        requestUpdate();
    }

    @Override
    public void handleIntent(Intent intent) {
        super.handleIntent(intent);
        // Without data there is no location to update, so the intent is ignored after base
        // handling.
        if (this.data == null) {
            return;
        }
        Bundle b = intent.getExtras();
        String locationId = b.getString("locationId");
        // Only an intent with a locationId extra goes further; if updateLastLocation returns
        // false, the app is opened instead.
        if (locationId != null && !updateLastLocation(locationId)) {
            openApp();
        }
    }
}
