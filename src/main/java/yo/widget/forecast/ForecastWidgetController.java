/*
 * Drives a forecast home-screen widget. It builds a ForecastViewBuilder, sizes it from the
 * launcher's widget options or a requested size, and pushes its RemoteViews to AppWidgetManager.
 * Cell clicks come back as intents to handleIntent, which moves the shared moment and stores the
 * selected day in the settings store. Moment-model and settings-store events then call
 * requestUpdate to redraw. onStarted subscribes the listeners and onDispose removes them, along
 * with the orientation listener that checkProblemWidgetSize registers. Size is recomputed in
 * createRefreshIntent after a restore, a rotation or a requested size.
 */
package yo.widget.forecast;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.RemoteViews;

import java.util.Date;

import rs.lib.Log2;
import rs.lib.AppContext;
import rs.lib.time.DateUtils;
import rs.lib.time.Moment;
import rs.lib.util.CoreUtil;
import rs.lib.util.DisplayUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ValueEvent;

import yo.app.R;
import yo.host.Host;
import yo.host.WidgetMomentChangeEvent;
import yo.host.ambient.SettingsStore;
import yo.host.notification.OngoingNotificationController;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.weather.WeatherUpdater;
import yo.lib.radar.utils.LayoutUtils;
import yo.widget.WidgetConfig;
import yo.widget.WidgetController;
import yo.widget.WidgetState;
import yo.widget.WidgetSize;

/**
 * Acts as the builder's RowDecorator only when the widget style shows controls; decorate is then
 * called on the button row.
 */
public class ForecastWidgetController extends WidgetController implements Host.OrientationListener, ForecastViewBuilder.RowDecorator {

    /**
     * viewController must exist before applyCellSettings, which reads its config. The size and
     * live-cell flags must be set before the first createRemoteViews.
     */
    public ForecastWidgetController(Context context, final WidgetState data) {
        super(context, data);
        // Day cells: the intent carries the item id and date. nextRequestCode keeps PendingIntents
        // distinct, since Android matches them by request code and intent, not by extras.
        ForecastViewBuilder.ClickIntentFactory clickIntentFactory = new ForecastViewBuilder.ClickIntentFactory() {
            @Override
            public PendingIntent createClickIntent(int extra, boolean openWeather, LocationInfo info, Date date) {
                Intent intent = createIntent(openWeather, extra);
                putDateExtras(intent, date);
                return createPendingIntent(intent, openWeather, nextRequestCode());
            }
        };
        // Time-bar cells pass -1 as the item id, so handleIntent leaves the stored selected day
        // unchanged and only moves the moment to the cell's time.
        ForecastTimeBar.TimeBarListener timeBarListener = new ForecastTimeBar.TimeBarListener() {
            @Override
            public PendingIntent createCellIntent(int extra, boolean openWeather, LocationInfo info, Date time) {
                Intent intent = createIntent(openWeather, -1);
                putLocationExtras(intent, info, time);
                return createPendingIntent(intent, openWeather, nextRequestCode());
            }
        };
        viewController = new ForecastViewBuilder(context, this.data.getLocation(), this.data.getMomentModel().moment, null, clickIntentFactory, timeBarListener);
        applyCellSettings();

        int widthPx = 0;
        int heightPx = 0;
        boolean isTimeRowVisible = false;
        boolean isPortrait = this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // On old platforms with no requested size, a fixed size is used: 320 by 110 dp, or 640 dp
        // wide on tablets.
        if (Build.VERSION.SDK_INT <= 15 && getRequestedSize() == null) {
            //below API 16 widget options are not available, so a fixed size is used
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager wm = ((WindowManager) AppContext.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE));
            wm.getDefaultDisplay().getMetrics(dm);
            int widgetWidth = 320;
            if (DisplayUtil.isTablet(this.context)) {
                widgetWidth = 640;
            }
            int widgetHeight = 110;
            widgetOptions = new WidgetSize(widgetWidth, widgetHeight, widgetWidth, widgetHeight);
            widthPx = LayoutUtils.convertDipToPixels(this.context, widgetWidth);
            heightPx = LayoutUtils.convertDipToPixels(this.context, widgetHeight);

            // Forced on here, although isTimeRowVisible would return false for 110 dp, which is
            // below its 124 dp threshold.
            isTimeRowVisible = true;
        }
        else {
            WidgetSize size = null;
            if (getRequestedSize() == null) {
                // Keeps the raw reported options for later resizes. The checked copy, with
                // repaired width, is what gets used now.
                widgetOptions = new WidgetSize(getWidgetOptions());
                size = checkProblemWidgetSize(widgetOptions);
            }
            else {
                size = getRequestedSize();
            }
            // Portrait uses the min width and height and landscape the max values; a requested size,
            // when set, takes priority over the reported options.
            int w = isPortrait ? size.minWidth: size.maxWidth;
            int h = isPortrait ? size.minHeight: size.maxHeight;
            widthPx = LayoutUtils.convertDipToPixels(this.context, w);
            heightPx = LayoutUtils.convertDipToPixels(this.context, h);

            Log2.log("init: ForecastWidgetController() isPortrait=" + isPortrait);
            // Hides the live cell when the widget is shorter than 124 dp.
            isTimeRowVisible = isTimeRowVisible(heightPx);
        }


        viewController.setAvailableWidth(widthPx);
        viewController.setHeight(heightPx);
        viewController.setShowLiveCell(isTimeRowVisible);

        // With no style entry for this widget id, the builder keeps whatever extra layout and
        // decorator it already has.
        WidgetState dd = getStyle().getWidget(getWidgetId());
        if (dd != null) {
            if (dd.getShowControls()) {
                viewController.setExtraLayout(R.layout.forecast_buttons_cell_layout);
                viewController.setRowDecorator(this);
            }
            else {
                viewController.setExtraLayout(0);
                viewController.setRowDecorator(null);
            }
        }

        initialized = true;
    }

    /**
     * Repairs a reported width that cannot be right: wider in pixels than the display's short
     * side, or not positive. Only portrait is repaired. minWidth becomes the display width less
     * one forecast cell, in dp. Example: 1080 px display, density 3, 90 px cell gives (1080 - 90)
     * / 3 = 330 dp. Zero maxWidth and maxHeight are then filled from the min values, and a zero
     * minHeight from 124.
     */
    private WidgetSize checkProblemWidgetSize(WidgetSize o) {
        logDebug("ForecastWidgetController", "checkProblemWidgetSize: %s", o);
        DisplayMetrics display = context.getResources().getDisplayMetrics();
        int w = LayoutUtils.convertDipToPixels(context, o.minWidth);
        int displayShortSide = Math.min(display.widthPixels, display.heightPixels);
        boolean isPortrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        boolean isSuspiciousDevice = w > displayShortSide || w <= 0;
        // Edits are made on o2, while the portrait height rule below still reads the values in o.
        WidgetSize o2 = o.copy();
        // Registered on every call; onDispose is where it is removed.
        Host.getInstance().addOrientationListener(this);
        logDebug("ForecastWidgetController", "checkProblemWidgetSize: isSuspiciousDevice=%b, isPortrait=%b", isSuspiciousDevice, isPortrait);
        if (isSuspiciousDevice && isPortrait) {
            //width out of range in portrait: derive it from the display width
            int cellWidth = context.getResources().getDimensionPixelSize(R.dimen.forecast_cell_width);
            int width = display.widthPixels - cellWidth;
            float density = display.density;
            // The int cast truncates, so a fractional dp width is rounded down.
            int customWidth = (int)(width/density);
            o2.minWidth = customWidth;
            if (o2.maxWidth == 0) {
                o2.maxWidth = o2.minWidth;
            }
            if (o2.minHeight == 0) {
                o2.minHeight = 124;
            }
            if (o2.maxHeight == 0) {
                o2.maxHeight = o2.minHeight;
            }
            logDebug("ForecastWidgetController", "checkProblemWidgetSize.: display:w=%d,h=%d,den=%f, customMinWidth=%d", display.widthPixels, display.heightPixels, density, customWidth);
        }

        Log2.log("ForecastWidgetController.checkProblemWidgetSize() widgetOptions: minWidth=" + o.minWidth+ ", maxWidth=" + o.maxWidth + ", minHeight=" + o.minHeight+ ", maxHeight=" + o.maxHeight + ", display.width=" + display.widthPixels + ", display.height=" + display.heightPixels);
        // Portrait layout reads minHeight, so it takes the reported maxHeight. This also replaces
        // a 124 default set above. When that maxHeight is 0, isTimeRowVisible treats the height as
        // unknown and shows the live cell.
        if (isPortrait) {
            o2.minHeight = o.maxHeight;
        }
        logDebug("ForecastWidgetController", "checkProblemWidgetSize: using %s", o2);
        return o2;
    }

    /**
     * Weather-opening clicks start an activity; the others broadcast to the widget provider.
     * FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent.
     */
    private PendingIntent createPendingIntent(Intent intent, boolean openWeather, int requestCode) {
        PendingIntent pendingIntent;

        if (openWeather) {
            pendingIntent = PendingIntent.getActivity(getContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getBroadcast(getContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return pendingIntent;

    }

    /**
     * The extra is used only for the broadcast. handleIntent reads it back as "extra_item_id" and
     * treats -1 as "no day selected".
     */
    private Intent createIntent(boolean openWeather, int extra) {
        Intent intent = null;
        if (openWeather) {
            intent = OngoingNotificationController.createMainIntent(context);
            intent.setAction("open");
        }
        else {
            intent = new Intent(getContext(), ForecastWidgetProvider.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra("extra_item_id", extra);
        }
        return intent;
    }

    /**
     * handleIntent acts only when "locationId" is present. It parses "date" as a day and gives it
     * priority over a "time" extra.
     */
    private void putDateExtras(Intent intent, Date date) {
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, data.getWidgetData().widgetId);
        intent.putExtra("locationId", data.getLocation().getId());
        String dateString = DateUtils.formatIsoDate(date);
        intent.putExtra("date", dateString);
    }

    /**
     * Rebuilds the options from the restored bundle and resizes, redrawing only if the pixel size
     * changed.
     */
    @Override
    public void onRestore(Bundle widgetOptions) {
        super.onRestore(widgetOptions);
        logDebug("ForecastWidgetController", "onAppWidgetOptionsChanged");
        this.widgetOptions = new WidgetSize(widgetOptions);
        createRefreshIntent();
    }

    private void createRefreshIntent() {
        // Called on restore, on rotation and when a size is requested; the requested size overrides
        // the checked options.
        WidgetSize size = checkProblemWidgetSize(widgetOptions);
        if (getRequestedSize() != null) {
            size = getRequestedSize();
        }
        int w;
        int h;
        boolean isPortrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        w = isPortrait ? size.minWidth : size.maxWidth;
        int widthPx = LayoutUtils.convertDipToPixels(context, w);
        // The old values are captured before the setters below, so a real size change can be
        // detected.
        int oldWidth = viewController.getAvailableWidth();
        h = isPortrait? size.minHeight: size.maxHeight;
        int heightPx = LayoutUtils.convertDipToPixels(context, h);
        int oldHeight = viewController.getHeight();
        boolean timeRowVisible = isTimeRowVisible(heightPx);
        logDebug("ForecastWidgetController", "updateViewParams: width=%d, height=%d, isPortrait=%b, timeRowVisible=%b", widthPx, heightPx, isPortrait, timeRowVisible);

        viewController.setShowLiveCell(timeRowVisible);
        viewController.setAvailableWidth(widthPx);
        viewController.setHeight(heightPx);
        // Only a change in pixel width or height triggers a redraw. A change in live-cell
        // visibility alone waits for the next update.
        if (oldWidth != widthPx || oldHeight != heightPx) {
            if (getUpdateEnabled()) {
                updateViews();
            }
        }
    }

    /**
     * A height of 0 means unknown and counts as visible. Example at density 2: the threshold is
     * 248 px, so 220 px hides the time row and 300 px shows it.
     */
    private boolean isTimeRowVisible(int heightPx) {
        int minPx = LayoutUtils.convertDipToPixels(context, 124);
        boolean timeRowVisible = heightPx == 0 || heightPx >= minPx;
        return timeRowVisible;
    }

    /**
     * The time extra is optional. Without both date and time, handleIntent switches the moment
     * back to live.
     */
    protected void putLocationExtras(Intent intent, LocationInfo location, Date date) {
        intent.putExtra("locationId", location.getId());
        if (date != null) {
            String timeString = DateUtils.formatIsoDateTime(date);
            intent.putExtra("time", timeString);
        }
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, data.getWidgetData().widgetId);
    }

    /**
     * From API 21 the forecast is reloaded here when it needs updating. Below that, the Log2 flag
     * decides, and otherwise the auto-updater is left to fetch in background.
     */
    @Override
    protected void onStarted() {
        LocationWeather w = data.getLocation().weather;
        boolean isBackgroundNetworkingAllowed = Log2.isBackgroundNetworkingAllowed;
        if (Build.VERSION.SDK_INT >= 21) {
            //from API 21 the forecast is reloaded directly
            isBackgroundNetworkingAllowed = true;
        }
        if (isBackgroundNetworkingAllowed) {
            ForecastWeather forecastWeather = data.getLocation().weather.forecast;
            if (forecastWeather.needUpdate()) {
                forecastWeather.reload(false);
            }
        } else {
            //let the auto-updater refresh the forecast in background with long retry intervals
            ForecastWeather forecastWeather = w.forecast;
            WeatherUpdater updater = forecastWeather.getAutoUpdater();
            updater.background = true;
            updater.setServerRetryIntervals(WeatherUpdater.LONG_FORECAST_RETRY_INTERVALS);
            forecastWeather.setAutoUpdate(true);
        }

        // Draws once now, then listens for moment and settings-store changes. onDispose undoes
        // both subscriptions.
        requestUpdate();
        data.getMomentModel().onChange.add(momentChangeListener);
        Host.getInstance().getSettingsStore().changedSignal.add(locationChangeListener);
    }

    /**
     * Removes exactly what onStarted and checkProblemWidgetSize added, and releases
     * ForecastTimeBar's shared resources.
     */
    @Override
    protected void onDispose() {
        data.getMomentModel().onChange.remove(momentChangeListener);
        Host.getInstance().getSettingsStore().changedSignal.remove(locationChangeListener);
        Host.getInstance().removeOrientationListener(this);
        ForecastTimeBar.release();

    }

    @Override
    public void decorate(RemoteViews view) {
        updateConfigButtons(view);
        // hasSelectedDay is private and only ever true here, so the refresh and configuration
        // buttons are always wired when controls are shown.
        if (hasSelectedDay) {
            setupRefreshButton(view);
            // Bumping the request code keeps this activity PendingIntent from replacing another
            // one with the same request code.
            requestCode++;
            Intent intent = createIntent(ForecastWidgetConfigurationActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.btn_configuration, pendingIntent);
        }
    }


    @Override
    public void onOrientationChanged(boolean isPortrait) {
        logDebug("ForecastWidgetController", "onOrientationChanged: isPortrait=%b", isPortrait);
        // Below API 16 the fixed size from the constructor stays in use, so rotation changes
        // nothing. onResume then redraws unless a refresh is running.
        if (Build.VERSION.SDK_INT > 15) {
            createRefreshIntent();
            onResume();
        }
    }

    /**
     * Clearing the config makes the next applyCellSettings rebuild it, even when the style id has
     * not changed.
     */
    public void updateRemoteViews() {
        viewController.setConfig(null);
    }


    @Override
    protected void updateViews()
    {
        RemoteViews view = createRemoteViews();
        // A null view, from a disabled widget or a missing settings store, leaves the widget's
        // current content on screen.
        if (view == null) return;
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int widgetId = getWidgetId();
        manager.updateAppWidget(widgetId, view);
    }

    @Override
    @Nullable
    public RemoteViews createRemoteViews() {
        if (isDisabled) return null;
        int selectedDay = 0;
        WidgetState state = data.getWidgetData();
        // The selected day is kept per widget id in the settings store, as written by
        // handleIntent; it defaults to 0.
        if (hasSelectedDay) {
            SettingsStore s = Host.getInstance().getSettingsStore();
            if (s == null) {
                return null;
            }
            selectedDay = s.getValue(state.widgetId);
        }
        logDebug("ForecastWidgetController", "createView: id=%d, selectedDay=%d", state.widgetId, selectedDay);

        viewController.setSelectedDay(selectedDay);
        WidgetState dd =  getStyle().getWidget(getWidgetId());
        // Style and control settings are re-read on each build, so style changes show on the next
        // update.
        applyCellSettings();
        if (dd != null) {
            if (dd.getShowControls()) {
                viewController.setExtraLayout(R.layout.forecast_buttons_cell_layout);
                viewController.setRowDecorator(this);
            }
            else {
                viewController.setExtraLayout(0);
                viewController.setRowDecorator(null);
            }
        }

        RemoteViews view = viewController.createRemoteViews();
        return view;
    }

    /**
     * Rebuilds the cell config only when none exists or the style id differs, ignoring case. The
     * weekend color defaults to the accent color with alpha forced opaque. Theme 0 uses a fixed
     * color. Theme 2 derives a red from the background: for example, saturation 0.2 and value 0.9
     * become hue 0, saturation 0.7 and value 0.9.
     */
    private void applyCellSettings() {
        WidgetConfig config = getStyle();
        String defaultString = config.getStyleId();
        if (viewController.getConfig() == null || !viewController.getConfig().styleId.equalsIgnoreCase(defaultString)) {
            //if style changed, update view
            int foreColor = 0xff000000|viewController.accentColor;
            if (config.theme == 0) {
                foreColor = 0xffaf1900;
            } else if (config.theme == 2) {
                float[] hsv = new float[3];
                Color.colorToHSV(config.backgroundColor, hsv);
                hsv[0] = 0;//red
                hsv[1] = Math.max(hsv[1], 0.7f);
                hsv[2] = Math.max(hsv[2], 0.7f);
                foreColor = Color.HSVToColor(hsv);
            }
            ForecastViewBuilder.ForecastConfig forecastConfig = new ForecastViewBuilder.ForecastConfig();

            forecastConfig.useCustomBackground = true;

            forecastConfig.iconSet = config.getIconSet();
            forecastConfig.backgroundColor = config.backgroundColor;
            forecastConfig.backgroundAlpha = config.getBackgroundAlpha();
            forecastConfig.weekendColor = foreColor;
            forecastConfig.dayBackground = config.backgroundColor;


            forecastConfig.dayLayout = R.layout.forecast_widget_layout;
            forecastConfig.todayLayout = R.layout.forecast_widget_live_day_cell;
            forecastConfig.nightLayout = R.layout.forecast_widget_day_cell;
            forecastConfig.compactLayout = R.layout.forecast_widget_time_cell;
            forecastConfig.styleId = config.getStyleId();
            forecastConfig.showTodayDate = true;
            forecastConfig.fontSize = config.fontSize;

            viewController.setConfig(forecastConfig);
        }
    }

    /**
     * Applies a cell click to the shared moment. A date selects that local day, a time sets the
     * local time, and neither returns to live. It then saves the moment under the location id and
     * applies the model so listeners redraw.
     */
    @Override
    public void handleIntent(Intent intent) {
        logDebug("ForecastWidgetController", "onReceive: widgetId=%d, intent=%s", data.getWidgetData().widgetId, intent);
        Bundle extras = intent.getExtras();
        String id = extras.getString("locationId");
        if (id != null) {
            String dateString = extras.getString("date");
            Date date = DateUtils.parseDate(dateString);
            String timeString = extras.getString("time");
            Date time = DateUtils.parseIsoDateTime(timeString);
            logDebug("ForecastWidgetController", "onReceive: dateText=" + dateString + ", timeText=" + timeString);
            logDebug("ForecastWidgetController", "onReceive: date=" + date + ", localTime=" + time);
            if (data != null) {
                MomentModel momentModel = data.getMomentModel();
                Moment moment = momentModel.moment;
                if (date != null) {
                    // Re-selecting today while the moment is already in its "day" part is skipped,
                    // so the moment is not reset.
                    if (DateUtils.differenceInDays(moment.getLocalTime(), date) != 0 || !"day".equals(moment.getDayPart())) {
                        moment.setLocalDay(date);
                    }
                } else if (time != null) {
                    moment.setLocalTime(time);
                } else if (!moment.isLive()) {
                    moment.setLive();
                }
                SettingsStore s = Host.getInstance().getSettingsStore();
                // Only day cells carry a real item id. Time-bar clicks send -1 and keep the
                // previously selected day.
                if (intent.hasExtra("extra_item_id") && intent.getIntExtra("extra_item_id", -1) != -1) {
                    int extra = intent.getExtras().getInt("extra_item_id");
                    s.putValue(data.getWidgetData().widgetId, extra);
                }

                s.update(id, moment);
                moment.notifyChanged();
                // invalidateAll before apply makes the model report a full change, which
                // momentChangeListener turns into a redraw.
                momentModel.invalidateAll();
                momentModel.apply();
            }
        }
    }

    /**
     * Skipped while a refresh runs to avoid stacking updates.
     */
    @Override
    public void onResume() {
        if (!isRefreshing) {
            requestUpdate();
        }
    }

    /**
     * Redraws for full, weather, day or location changes and ignores the rest. Events arriving
     * during a refresh are dropped.
     */
    private EventListener momentChangeListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            if (isRefreshing) return;
            MomentModelDelta delta = (MomentModelDelta)((ValueEvent)event).value;
            if (delta.all || delta.weather || delta.day) {
                requestUpdate();
                return;
            }
            if (delta.location != null) {
                requestUpdate();
            }

        }
    };
    //listens to moment changes saved in the settings store
    private EventListener locationChangeListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            // Only events for this widget's location are handled, with the outer check ignoring
            // case.
            WidgetMomentChangeEvent e = (WidgetMomentChangeEvent)event;
            if (e.locationId.equalsIgnoreCase(data.getLocation().getId())) {
                MomentModel model = data.getMomentModel();
                Moment moment = model.moment;
                Location location = data.getLocation();
                // This check is case-sensitive. An id that differs only in letter case passes the
                // outer test but not this one, so the moment goes live instead of copying the
                // saved moment.
                if (CoreUtil.equalsNullSafe(location.getId(), e.locationId) || CoreUtil.equalsNullSafe(location.getResolvedId(), (Object)e.locationId))
                {
                    moment.assign(e.moment);
                    return;
                }
                moment.setLive();
                moment.notifyChanged();
            }

        }
    };

    /**
     * Resizes at once, since the requested size overrides the reported options in
     * createRefreshIntent.
     */
    @Override
    public void setRequestedSize(WidgetSize size) {
        super.setRequestedSize(size);
        createRefreshIntent();
    }

    /**
     * Built once in the constructor; it holds the current config, size, selected day and decorator
     * between builds.
     */
    private final ForecastViewBuilder viewController;
    /**
     * The last reported size in dp, before checkProblemWidgetSize repairs it.
     */
    private WidgetSize widgetOptions;
    private boolean initialized;
    /**
     * While set, createRemoteViews returns null and nothing is pushed.
     */
    private boolean isDisabled;
    /**
     * The forecast widget's day cells select a day, so its buttons are wired and the selected day
     * is read back.
     */
    private boolean hasSelectedDay = true;

    /**
     * Also turns cell clicks on or off in the builder.
     */
    @Override
    public void setLayoutEnabled(boolean value) {
        super.setLayoutEnabled(value);
        viewController.setClickable(value);
    }
}
