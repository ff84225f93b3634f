/*
 * Base class for home-screen widget controllers. It holds the widget's model and style, starts
 * weather loading, and repaints through updateViews, which subclasses implement along with
 * createRemoteViews, onStarted and onDispose. refreshWeather starts reloads and sets isRefreshing.
 * Their finish listeners lead into onLoadFinish, which waits for every task and for a whole-second
 * boundary before clearing the flag and repainting. While isRefreshing is set, requestUpdate does
 * nothing, the refresh icon is dimmed and the refresh button gets no click intent. dispose
 * detaches the task listeners and nulls the model, which is what isDisposed reports.
 */
package yo.widget;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.RemoteViews;

import java.util.concurrent.TimeUnit;

import rs.lib.AppContext;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.locale.RsLocale;
import rs.lib.time.Moment;
import rs.lib.util.CoreUtil;

import yo.app.R;
import yo.host.Host;
import yo.host.ambient.SettingsStore;
import yo.host.notification.OngoingNotificationController;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.weather.CurrentWeather;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.weather.WeatherTask;
import yo.lib.model.weather.WeatherUpdater;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Pressure;
import yo.lib.model.weather.model.Weather;
import yo.widget.remoteviews.RemoteViewsHelper;
import yo.widget.small.NanoWidgetProvider;

public abstract class WidgetController {

    /**
     * Unchecked wrapper, thrown when the widget manager fails to return options for this widget.
     */
    public static class WidgetServiceDeadException extends RuntimeException {
        public WidgetServiceDeadException(Exception e) {
            super(e);
        }
    }
    protected Context context;
    protected WidgetModel data;
    protected boolean isRefreshing;
    private WidgetConfig style;
    private boolean started = false;
    /**
     * Static counter shared by every controller. Each pending intent takes a new value, so intents
     * built for different widgets get separate request codes and do not replace each other's
     * extras.
     */
    public static int requestCode = 1000;
    /**
     * Dispatched on every repaint attempt, even when updateEnabled is false.
     */
    public Signal updateSignal = new Signal();
    public boolean updateEnabled = true;

    /**
     * Set by subclasses. When true, refreshWeather also reloads the forecast and waits for it.
     */
    protected boolean forecastEnabled;
    private WidgetSize requestedSize;

    private WeatherTask currentWeatherTask;
    private WeatherTask forecastTask;
    /**
     * Start time of the last refresh. onLoadFinish uses it to end refreshing on a whole-second
     * boundary.
     */
    private long lastRefreshTime;
    private static final long SECOND_MILLIS = TimeUnit.SECONDS.toMillis(1);
    protected boolean disposed = false;

    public WidgetController(Context context, WidgetState state) {
        this.context = context;
        this.data = new WidgetModel(state);
        // The style starts from the host's shared widget config; setStyle can replace it for this
        // controller.
        setStyle(Host.getInstance().getHostModel().getWidgetConfig());
    }

    public void dispose() {
        logDebug("WidgetController", "dispose: id=%d", getWidgetId());
        disposed = true;
        // Listeners are removed before the model is disposed, so a task that finishes later no
        // longer reaches onLoadFinish.
        if (currentWeatherTask != null) {
            currentWeatherTask.onFinishSignal.remove(currentWeatherListener);
            currentWeatherTask = null;
        }
        if (forecastTask != null) {
            forecastTask.onFinishSignal.remove(forecastListener);
            forecastTask = null;
        }
        this.onDispose();
        data.dispose();
        // Nulling data makes isDisposed return true. Methods that read data must not be called
        // after this point.
        data = null;
    }

    protected abstract void onDispose();

    public void start2() {
        if (Log2.debug) {
            Log2.log("WidgetController.start(), id=" + this.getWidgetId());
        }
        started = true;
        LocationWeather weatherContext = this.data.getLocation().weather;
        boolean isLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        // On Lollipop and later, or when Log2.noAutoUpdate is set, current weather is reloaded
        // once and only if it is stale. Otherwise its auto updater runs in background mode with
        // long retry intervals.
        if (Log2.noAutoUpdate || isLollipop) {
            CurrentWeather current = this.data.getLocation().weather.current;
            if (current.needUpdate()) {
                current.reload(false);
            }
        } else {
            CurrentWeather current = weatherContext.current;
            WeatherUpdater ub = current.getAutoUpdater();
            ub.background = true;
            ub.setServerRetryIntervals(WeatherUpdater.LONG_CURRENT_RETRY_INTERVALS);
            current.setAutoUpdate(true);
        }
        this.onStarted();
    }

    protected abstract void onStarted();

    public void handleIntent(Intent intent) {
    }

    public void onResume() {
    }

    public void onRestore(Bundle b) {
    }

    public void onLocationChanged() {
        // Copies the location id stored in the widget data into the model's location before
        // repainting.
        this.data.getLocation().setId(this.data.getWidgetData().locationId);
        requestUpdate();
    }

    protected void openApp() {
        openAppAt(null, null);
    }

    protected void openAppAt(String date, String time) {
        String id = this.data.getLocation().getId();
        Intent intent = OngoingNotificationController.createLaunchIntent(this.context);
        intent.setAction("open");
        intent.putExtra("locationId", id);
        intent.putExtra("date", date);
        intent.putExtra("time", time);
        // The intent carries the widget's location plus the given date and time, which are null
        // when called from openApp. Clearing the task starts the app afresh on these extras.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.context.startActivity(intent);
    }

    public WidgetModel getData() {
        return this.data;
    }

    public Context getContext() {
        return this.context;
    }

    public int getWidgetId() {
        return this.data.getWidgetData().widgetId;
    }

    public boolean isStarted() {
        return this.started;
    }

    /**
     * Skipped while refreshing; onLoadFinish repaints once all tasks finish.
     */
    public void requestUpdate() {
        if (!this.isRefreshing) {
            this.updateRemoteViews();
        }
    }

    private void updateRemoteViews() {
        // Listeners are told before the updateEnabled check, so they hear about repaints even when
        // the views are not rebuilt.
        this.updateSignal.dispatch(new Event("doUpdateRemoteViews"));
        if (this.updateEnabled) {
            // Exceptions from a subclass's updateViews are logged and swallowed, so a failed
            // repaint does not reach the caller.
            try {
                this.updateViews();
            } catch (Exception e) {
                Log2.logException(e);
            }
        }
    }

    protected abstract void updateViews();

    protected void updateConfigButtons(RemoteViews remoteViews) {
        Integer color = getStyle().textColor;
        RemoteViewsHelper.setColorFilter(remoteViews, R.id.iv_configuration, color);
        RemoteViewsHelper.setColorFilter(remoteViews, R.id.iv_refresh, color);

        // While refreshing, the refresh icon drops to 51 of 255, which is 20% opacity.
        int alpha = this.isRefreshing ? 51 : 255;
        RemoteViewsHelper.setImageAlpha(remoteViews, R.id.iv_refresh, alpha);
    }

    public boolean isDisposed() {
        return this.data == null;
    }

    protected PendingIntent createRefreshPendingIntent() {
        Intent intent = new Intent(this.context, NanoWidgetProvider.class);
        // Sends the standard widget update broadcast to the provider, carrying this widget's id
        // and location. A fresh request code on each call keeps earlier pending intents intact.
        intent.setAction("android.appwidget.action.APPWIDGET_UPDATE");
        intent.putExtra("appWidgetId", this.data.getWidgetData().widgetId);
        intent.putExtra("locationId", this.data.getLocation().getId());
        intent.putExtra("date", (String) null);
        requestCode++;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    public int nextRequestCode() {
        WidgetController.requestCode += 1;
        return WidgetController.requestCode;
    }

    protected boolean updateLastLocation(String id) {
        boolean result = false;
        // Acts only while the app is active. Settings are rewritten when the moment differs, or
        // when id matches neither the stored location id nor its resolved form. Returns true only
        // after such a write.
        if (Host.getInstance().isAppActive()) {
            SettingsStore settings = Host.getInstance().getSettingsStore();
            Moment momentModel = this.data.getMomentModel().moment;
            LocationManager locationManager = Host.getInstance().getHostModel().getLocationManager();
            String lastId = settings.getLocationId();
            String lastResolvedId = locationManager.resolveId(lastId);
            if (!settings.getMoment().equals(momentModel) ||
                    (!CoreUtil.equalsNullSafe(lastId, id) && !CoreUtil.equalsNullSafe(lastResolvedId, id))) {
                settings.update(id, momentModel);
                result = true;
            }
        }
        return result;
    }

    @TargetApi(16)
    protected Bundle getWidgetOptions() {
        Bundle result;
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int widgetId = data.getWidgetData().widgetId;
        try {
            // Any failure from the widget manager is rethrown unchecked as
            // WidgetServiceDeadException.
            result = manager.getAppWidgetOptions(widgetId);
        }
        catch (Exception e) {
            throw new WidgetServiceDeadException(e);
        }
        return result;
    }

    protected Intent createIntent(Class<? extends WidgetConfigurationActivity> configActivityClass) {
        Intent intent = new Intent(getContext(), configActivityClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("appWidgetId", this.data.getWidgetData().widgetId);
        // Tells the configuration activity that it is editing an existing widget rather than a new
        // one.
        intent.putExtra("extra_new_widget", false);
        return intent;
    }

	/**
	 * Starts current and optional forecast reloads. isRefreshing stays true only while at least
	 * one task is unfinished, and each finish listener calls onLoadFinish.
	 */
	public void refreshWeather() {
		Log2.logf("WidgetController", "onRefreshWeather: myIsRefreshing=%b", isRefreshing);
		// A refresh already in progress is not restarted, which also keeps duplicate finish
		// listeners off the tasks.
		if (isRefreshing) return;
		lastRefreshTime = System.currentTimeMillis();

        WeatherTask currentWeatherReloadTask = data.getMomentModel().location.weather.current.reload(true);
        boolean currentFinished = currentWeatherReloadTask == null || currentWeatherReloadTask.isFinished();
        boolean myIsRefreshing;
        // A null task is an error. Strict mode throws; otherwise the task counts as finished.
        if (currentWeatherReloadTask == null) {
            if (Log2.strict) throw new RuntimeException("currentWeatherReloadTask null");
            Log2.logError("onWidgetRefresh", "currentWeatherReloadTask null");
            myIsRefreshing = false;
        }
        else if (!currentFinished) {
            myIsRefreshing = true;
            currentWeatherTask = currentWeatherReloadTask;
            currentWeatherReloadTask.onFinishSignal.add(currentWeatherListener);
        }
        else {
            myIsRefreshing = false;
        }

        Log2.logf("WidgetController", "onRefreshWeather: currentWeatherReloadTask=%s, finished=%b", currentWeatherReloadTask, currentFinished);

        if (forecastEnabled) {
            WeatherTask forecastTask1 = data.getMomentModel().location.weather.forecast.reload(true);
            boolean forecastFinished = forecastTask1 == null || forecastTask1.isFinished();
            if (forecastTask1 == null) {
                if (Log2.strict) throw new RuntimeException("forecastTask null");
                Log2.logError("onWidgetRefresh", "forecastTask null");
            }
            else if (!forecastFinished) {
                forecastTask = forecastTask1;
                forecastTask1.onFinishSignal.add(forecastListener);
                // The forecast can set refreshing to true but never back to false, so either
                // pending task keeps the flag set.
                myIsRefreshing = true;
            }
            Log2.logf("WidgetController", "onRefreshWeather: forecastTask=%s, finished=%b", forecastTask1, forecastFinished);
        }

        isRefreshing = myIsRefreshing;
        Log2.logf("WidgetController", "onRefreshWeather: show refreshing=%b", isRefreshing);
        // Called directly rather than through requestUpdate, which would skip the repaint now that
        // isRefreshing may be true. This repaint shows the dimmed refresh icon.
        updateRemoteViews();
	}

    private EventListener currentWeatherListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            logDebug("WidgetController", "onEvent: %s, finished=%b", e, currentWeatherTask.isFinished());
            // Unsubscribes and clears its task field before calling onLoadFinish, which checks
            // both task fields for null.
            currentWeatherTask.onFinishSignal.remove(currentWeatherListener);
            currentWeatherTask = null;
            onLoadFinish(false);
        }
    };

    private EventListener forecastListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            logDebug("WidgetController", "onEvent: %s, finished=%b", e, forecastTask.isFinished());
            forecastTask.onFinishSignal.remove(forecastListener);
            forecastTask = null;

            onLoadFinish(false);
        }
    };

    protected void logDebug(String tag, String template, Object... args) {
        if (Log2.debug) {
            Log2.logf(tag, template, args);
        }
    }

    /**
     * f is true only on the delayed second call, which skips the whole-second check.
     */
    private void onLoadFinish(final boolean f) {
        Log2.logf("WidgetController", "onLoadFinish: f=%b", f);
        if (currentWeatherTask != null) {
            logDebug("WidgetController", "onLoadFinish: tasks NOT ready");
            return;
        }
        if (forecastTask != null) {
            logDebug("WidgetController", "onLoadFinish: tasks NOT ready");
            return;
        }

        // Don't resume widget update until widget refresh rotation end
        long resumeTimeMillis = System.currentTimeMillis() - lastRefreshTime;
        // Time since the refresh started, modulo one second. After 2350 ms this is 350, so
        // finishing waits 650 ms until the next whole second and then repeats with f true.
        // Remainders of 20 ms or less finish at once.
        long resumeTimeMillis1 = resumeTimeMillis % SECOND_MILLIS;
        if (!f && resumeTimeMillis1 > 20) {
            long delayMillis = SECOND_MILLIS - resumeTimeMillis1;
            logDebug("WidgetController", "onLoadFinish: delaying because of animation %d", delayMillis);
            AppContext.getInstance().getMainHandler().postDelayed(new Runnable(){ public void run() { onLoadFinish(true); };}, delayMillis);
        }
        else {
            Log2.logf("WidgetController", "onLoadFinish: all tasks finished");
            // Clearing the flag first lets this repaint show the normal refresh icon and attach
            // the refresh click intent again.
            isRefreshing = false;
            updateRemoteViews();
        }
    }

    public void setUpdateEnabled(boolean b) {
        this.updateEnabled = b;
    }

    public boolean getUpdateEnabled() {
        return this.updateEnabled;
    }

    @Nullable
    public abstract RemoteViews createRemoteViews();

    public WidgetConfig getStyle() {
        return this.style;
    }

    public void setStyle(WidgetConfig style) {
        this.style = style;
    }

    public WidgetSize getRequestedSize() {
        return this.requestedSize;
    }

    public void setRequestedSize(WidgetSize requestedSize) {
        this.requestedSize = requestedSize;
    }

    protected int pickIconIndex(Weather weather, boolean night) {
        int result = data.getIconPicker().pickForDayTime(weather, night);
        if (result == -1) {
            result = -1;
        }
        return result;
    }

    protected void updateWeatherIcon(RemoteViews widgetViews, int iconImageViewId) {
        WidgetConfig style = this.style;
        Weather weather = this.data.getMomentModel().weather;
        // INVISIBLE rather than GONE keeps the icon's space in the layout when weather is missing
        // or expired.
        boolean iconVisible = weather.have && !weather.isExpired();
        int iconVisibility = iconVisible ? View.VISIBLE : View.INVISIBLE;
        widgetViews.setViewVisibility(iconImageViewId, iconVisibility);
        if (iconVisibility == View.VISIBLE) {
            boolean night = this.data.getMomentModel().isNight();
            String iconSetId = style.getIconSet();
            logDebug("WidgetController", "updateWeatherIcon: iconSetId=%s", iconSetId);
            int iconBaseId = WidgetIcons.getDefaultIcon(iconSetId);
            // The picked index is an offset from the icon set's default base id.
            int iconIndex = iconBaseId + pickIconIndex(weather, night);
            WidgetIcons.applyIconStyle(widgetViews, iconImageViewId, iconSetId, iconIndex);
        }
    }

   private Intent createRefreshIntent() {
       Intent intent = new Intent();
       intent.setAction("yo.widget.ACTION_REFRESH");
       String packageName = this.context.getPackageName();
       // Scoped to this package, so only the app itself receives the refresh broadcast.
       intent.setPackage(packageName);
       intent.putExtra("extra_widget_id", this.data.getWidgetData().widgetId);
       return intent;
   }

    protected void setupRefreshButton(RemoteViews widget) {
        // While refreshing, no click intent is attached to the refresh button.
        if (isRefreshing) return;
        Intent intent = createRefreshIntent();
        int requestCode = nextRequestCode();
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        widget.setOnClickPendingIntent(R.id.btn_refresh, pendingIntent);
    }

    /**
     * Subclasses overriding this must call super, which is where the flag is stored.
     */
    @CallSuper
    public void setLayoutEnabled(boolean enabled) {
        this.layoutEnabled = enabled;
    }

    protected boolean layoutEnabled = true;


    protected void updatePressure(RemoteViews widgetViews, int textViewId) {
        Weather weather = data.getMomentModel().weather;
        Pressure pressure = weather.pressure;
        String text = RsLocale.translate("Pressure") + " ";
        // Shows a question mark when pressure has an error or no weather is loaded.
        if (pressure.error != null || !weather.have) {
            text += "?";
        }
        else {
            text += WeatherUtil.formatPressureValue(weather);
            if (Float.isNaN(pressure.trend)) {
            }
        }

        setTextAndColor(widgetViews, textViewId, text);
    }

    protected void updateBackground(RemoteViews widgetViews, int backgroundImageViewId) {
        WidgetConfig style = this.style;
        int backgroundImageResId = style.roundedCorners ? R.drawable.small_widget_background : R.drawable.small_widget_square_background;
        widgetViews.setImageViewResource(backgroundImageViewId, backgroundImageResId);

        String location = this.data.getLocation().getResolvedId();
        String defaultLocation = Host.getInstance().getSettingsStore().getLocationId();
        String homeLocation = Host.getInstance().getHostModel().getLocationManager().resolveHomeId();
        // The widget's location counts as last-used when it equals the location stored in settings
        // and is not the home location. Such widgets get a fixed blue tint at 0.8 opacity instead
        // of the style's background.
        boolean isLastLocation = CoreUtil.equalsNullSafe(location, defaultLocation) && !CoreUtil.equalsNullSafe(location, homeLocation);

        float alphaMultiplier = style.getBackgroundAlpha();
        int backgroundColor = style.backgroundColor;

        if (isLastLocation) {
            alphaMultiplier = 0.8f;
            backgroundColor = 0xff117eb1;
        }

        // Opacity goes on the image separately, while the color gets a forced opaque alpha byte. A
        // multiplier of 0.8 gives an image alpha of 204.
        int alpha = (int) (255 * alphaMultiplier);
        backgroundColor = backgroundColor | 0xff000000;
        RemoteViewsHelper.setImageAlpha(widgetViews, backgroundImageViewId, alpha);
        RemoteViewsHelper.setColorFilter(widgetViews, backgroundImageViewId, backgroundColor);
    }

    protected void setTextAndColor(RemoteViews widget, @IdRes int textViewId, String text) {
        widget.setTextViewText(textViewId, text);
        setTextColor(widget, textViewId);
    }

    protected void setTextColor(RemoteViews widget, @IdRes int textViewId) {
        // Forces full opacity on the style's text color, so any alpha byte in it is ignored.
        int color = 0xff000000 | getStyle().textColor;
        widget.setTextColor(textViewId, color);
    }
}
