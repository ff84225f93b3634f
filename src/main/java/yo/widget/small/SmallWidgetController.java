/*
 * Shared base for compact single-location widgets. Each subclass supplies a LayoutIds set, and
 * from it the base builds RemoteViews with the background, location name, temperature and weather
 * icon, where tapping the background refreshes the widget. onStarted requests a redraw and
 * subscribes to moment-model and settings-store changes, and onDispose removes the same two
 * listeners. updateViews returns early when there is no settings store or the location is unknown,
 * which leaves the widget unchanged.
 */
package yo.widget.small;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.widget.RemoteViews;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.host.Host;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;
import yo.widget.WidgetController;
import yo.widget.WidgetState;

public abstract class SmallWidgetController extends WidgetController {
    /**
     * Resource ids for one layout; layoutRes must contain all four view ids, because
     * createRemoteViews writes to each of them.
     */
    protected class LayoutIds {
        @LayoutRes
        public int layoutRes;

        @IdRes
        public int backgroundId;

        @IdRes
        public int locationNameId;

        @IdRes
        public int temperatureId;

        @IdRes
        public int weatherIconId;
    }

    /**
     * Null until setLayoutIds runs; subclasses set it in their constructor before any redraw.
     */
    private LayoutIds layoutIds;


    private EventListener changeListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            requestUpdate();
        }
    };
    /**
     * Unlike the inspector controller, this listener ignores the event's content, so every
     * settings change triggers a redraw.
     */
    private EventListener locationListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            requestUpdate();
        }
    };

    public SmallWidgetController(Context context, WidgetState state) {
        super(context, state);
    }

    @Override
    protected void onStarted() {
        requestUpdate();
        data.getMomentModel().onChange.add(changeListener);
        Host.getInstance().getSettingsStore().changedSignal.add(locationListener);
    }

    @Override
    protected void onDispose() {
        data.getMomentModel().onChange.remove(changeListener);
        Host.getInstance().getSettingsStore().changedSignal.remove(locationListener);
    }

    @Override
    public void handleIntent(Intent intent) {
        super.handleIntent(intent);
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

    @Override
    public void onResume() {
        requestUpdate();
    }

    @Override
    public void onRestore(Bundle bundle) {
        super.onRestore(bundle);
        requestUpdate();
    }

    @Override
    @Nullable
    public RemoteViews createRemoteViews()
    {
        // The location is looked up by its resolved id; an unknown id is logged and gives null.
        String id = data.getLocation().getResolvedId();

        LocationInfoCollection collection = LocationInfoCollection.geti();
        LocationInfo info = collection.get(id);
        if (info == null) {
            Log2.warning("WidgetController.updateRemoteViews(), info is null, locationId=" + id + ", skipped");
            return null;
        }

        Weather weather = data.getMomentModel().weather;
        if (Log2.debugEnabled) Log2.debug("WidgetController.updateRemoteViews(), location name=" + info.getName());

        // The layout is read from layoutIds on every call, so a subclass that swaps the ids gets
        // the new layout on the next redraw.
        RemoteViews views = new RemoteViews(context.getPackageName(), layoutIds.layoutRes);
        updateBackground(views, layoutIds.backgroundId);
        views.setTextViewText(layoutIds.locationNameId, info.getName());
        setTextColor(views, layoutIds.locationNameId);
        views.setTextViewText(layoutIds.temperatureId, WeatherUtil.formatTemperature(weather, false));
        setTextColor(views, layoutIds.temperatureId);
        updateWeatherIcon(views, layoutIds.weatherIconId);
        return views;
    }

    @Override
    protected void updateViews()
    {
        // With no settings store yet, nothing is drawn and no system call is made.
        if (Host.getInstance().getSettingsStore() == null) {
            return;
        }

        RemoteViews views = createRemoteViews();
        if (views == null) {
            return;
        }

        PendingIntent refreshIntent = createRefreshPendingIntent();

        // The refresh tap target is the background view, so taps anywhere on the background
        // trigger it.
        views.setOnClickPendingIntent(layoutIds.backgroundId, refreshIntent);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.updateAppWidget(getWidgetId(), views);
    }

    /**
     * Takes the caller's object directly, so later changes to that object affect the next redraw.
     */
    public void setLayoutIds(LayoutIds layoutIds) {
        this.layoutIds = layoutIds;
    }
}
