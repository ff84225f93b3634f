/*
 * Owns the live WidgetController for each app-widget id and builds controllers by provider id. A
 * controller is made either when the platform reports the widget (onWidgetCreated2, called from
 * onUpdate) or when the configuration screen finishes (onWidgetConfigFinish2). Both paths first
 * make sure a WidgetState exists in the shared WidgetConfig. Every add or remove rechecks the
 * update service and registers the refresh receiver if it is missing. Adds also dispatch an
 * "added" event with the widget id. Refresh broadcasts reach the matching controller through the
 * inner receiver.
 */
package yo.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;

import rs.lib.AppContext;
import rs.lib.Log;
import rs.lib.event.Event;
import rs.lib.event.Signal;
import rs.lib.util.DeviceUtil;

import yo.app.R;
import yo.host.Host;
import yo.host.model.options.Options;
import yo.lib.model.location.Location;
import yo.lib.radar.utils.LayoutUtils;
import yo.widget.clock.ClockWidgetController;
import yo.widget.forecast.ForecastWidgetController;
import yo.widget.inspector.InspectorWidgetController;
import yo.widget.small.MiniWidgetController;
import yo.widget.small.NanoWidgetController;

public class WidgetHost {
    /**
     * Keyed by app-widget id, with at most one controller per id.
     */
    private SparseArray<WidgetController> controllers = new SparseArray();
    public Signal events = new Signal();
    private Context context;
    /**
     * Created and registered on the first add or remove. Later calls see it is non-null and do
     * nothing.
     */
    private RefreshReceiver receiver;

    public WidgetHost(Context context) {
        this.context = context;
    }

    public void onWidgetConfigFinish2(Context context, int providerId, int widgetId, Intent intent) {
        if (Log.debugMode) {
            Log.info("onWidgetConfigFinish(), widgetId=" + widgetId + ", providerId=" + providerId);
        }
        String locationId = intent.getStringExtra("selectedId");
        WidgetConfig config = Host.getInstance().getHostModel().getWidgetConfig();
        WidgetState widget = config.getWidget(widgetId);
        if (widget == null) {
            // A new state gets the caller's providerId. An existing state keeps its own providerId
            // and gets only the new location and controls flag.
            widget = new WidgetState(widgetId, providerId, locationId);
            config.addWidget(widget);
        }
        widget.locationId = locationId;
        widget.setShowControls(intent.getBooleanExtra("showControls", false));
        // The config listeners are notified before any controller reacts to the new location.
        Options.getMainThreadInstance().invalidate();
        config.markDirty();
        config.notifyIfDirty();
        int count = this.controllers.size();
        // Every other controller that is not disposed is also told to reload its location.
        for (int i = 0; i < count; i++) {
            int id = this.controllers.keyAt(i);
            if (id != widgetId) {
                WidgetController widgetController = this.controllers.get(id);
                if (!widgetController.isDisposed()) {
                    widgetController.onLocationChanged();
                }
            }
        }
        // A widget that already has a controller just reloads. Otherwise a controller is created,
        // registered and started here, whereas onWidgetCreated2 leaves starting to its caller.
        WidgetController existing = this.controllers.get(widgetId);
        if (existing != null) {
            existing.onLocationChanged();
            return;
        }
        WidgetController controller = createController(AppContext.getInstance().getContext(), providerId, widget);
        addController(widgetId, controller);
        controller.start2();
    }

    /**
     * Makes every controller that is not disposed reload through onLocationChanged.
     */
    public void updateWidgets() {
        int count = this.controllers.size();
        for (int i = 0; i < count; i++) {
            int id = this.controllers.keyAt(i);
            WidgetController widgetController = this.controllers.get(id);
            if (!widgetController.isDisposed()) {
                widgetController.onLocationChanged();
            }
        }
    }

    private void registerRefreshReceiver() {
        if (this.receiver == null) {
            this.receiver = new RefreshReceiver();
            IntentFilter intentFilter = new IntentFilter("yo.widget.ACTION_REFRESH");
            this.context.registerReceiver(this.receiver, intentFilter);
            if (Log.debugMode) {
                Log.info("WidgetHost", "registerReceiver: receiver registered");
            }
        }
    }

    public WidgetController onWidgetCreated2(Context context, int providerId, int widgetId) {
        if (Log.debugMode) {
            Log.info("onWidgetCreated(), widgetId=" + widgetId);
        }
        WidgetController controller;
        // -1 is WidgetState's default providerId. No controller kind exists for it, so creation is
        // refused and null is returned.
        if (providerId == -1) {
            Log.error("WidgetHost.onWidgetCreated(), providerId is -1, skipped");
            return null;
        }
        controller = this.controllers.get(widgetId);
        // A duplicate also returns null. BaseWidgetProvider.onUpdate only asks for ids that have
        // no controller.
        if (controller != null) {
            Log.error("WidgetHost.onWidgetCreated(), widgetController already exists, widgetId=" + widgetId + ", skipped");
            return null;
        }
        WidgetConfig config = Host.getInstance().getHostModel().getWidgetConfig();
        WidgetState widgetData = config.getWidget(widgetId);
        if (widgetData == null) {
            // A widget with no saved state starts on the home location until it is configured.
            widgetData = new WidgetState(widgetId, providerId, Location.ID_HOME);
            config.addWidget(widgetData);
        }
        controller = createController(context, providerId, widgetData);
        addController(widgetId, controller);
        // Returned unstarted. The caller must call start2.
        return controller;
    }

    /**
     * Providers 5 and 6 share ClockWidgetController. Any other id, including 0 and -1, throws.
     */
    public WidgetController createController(Context context, int providerId, WidgetState data) {
        if (providerId == 1) {
            return new MiniWidgetController(context, data);
        }
        if (providerId == 2) {
            return new NanoWidgetController(context, data);
        }
        if (providerId == 3) {
            return new ForecastWidgetController(context, data);
        }
        if (providerId == 4) {
            return new InspectorWidgetController(context, data);
        }
        if (providerId == 5 || providerId == 6) {
            return new ClockWidgetController(context, data);
        }
        throw new RuntimeException("Unexpected widget provider id: " + providerId);
    }

    /**
     * The minimum and maximum are equal in every case. Widths for ids 1, 4, 5 and 6 come from
     * dimension resources, while ids 2 and 3 use fixed values. For example, id 2 gives 58 by 68.
     */
    public WidgetSize getDefaultSize(Context context, int id) {
        if (id == 1) {
            // The size is read through the host's stored context, not the context argument.
            int n = LayoutUtils.getDimen(this.context, R.dimen.mini_widget_min_width);
            return new WidgetSize(n, 68, n, 68);
        } else if (id == 2) {
            return new WidgetSize(58, 68, 58, 68);
        } else {
            if (id == 3) {
                return new WidgetSize(304, 151, 304, 151);
            }
            if (id == 4) {
                int n = LayoutUtils.getDimen(this.context, R.dimen.inspector_widget_min_width);
                return new WidgetSize(n, 145, n, 145);
            } else if (id == 5) {
                int n = LayoutUtils.getDimen(this.context, R.dimen.clock_widget_min_width);
                return new WidgetSize(n, 145, n, 145);
            } else if (id == 6) {
                int n = LayoutUtils.getDimen(this.context, R.dimen.small_clock_widget_min_width);
                return new WidgetSize(n, 58, n, 58);
            } else {
                throw new RuntimeException("Unexpected widget provider id: " + id);
            }
        }
    }

    public void validateUpdateService() {
        // Runs only below API 21. On newer versions this method does nothing.
        if (Build.VERSION.SDK_INT < 21) {
            boolean isRunning = DeviceUtil.isServiceRunning(this.context, WidgetUpdateService.class);
            int size = this.controllers.size();
            Log.info("WidgetHost.validateWidgetUpdateService(), size=" + this.controllers.size() + ", isServiceRunning=" + isRunning);
            // Brings the service into line with the controller count. For example, if the first
            // controller is added while the service is stopped, true != true fails, false != true
            // holds, and startService runs. If the last controller is removed while the service
            // runs, stopService runs.
            if (isRunning != (size != 0)) {
                Intent intent = new Intent(this.context, WidgetUpdateService.class);
                if (size == 0) {
                    this.context.stopService(intent);
                } else {
                    this.context.startService(intent);
                }
            }
        }
    }

    /**
     * The controller is stored first, so the service check counts it and "added" listeners can
     * look it up.
     */
    private void addController(int id, WidgetController controller) {
        this.controllers.put(id, controller);
        validateUpdateService();
        registerRefreshReceiver();
        Event e = new Event("added");
        Bundle extras = new Bundle();
        extras.putInt("extra_widget_id", id);
        e.setExtras(extras);
        this.events.dispatch(e);
    }

    public void removeController(int widgetId) {
        // The controller is not disposed here, and no event is dispatched.
        // BaseWidgetProvider.onDeleted disposes it afterwards.
        this.controllers.remove(widgetId);
        validateUpdateService();
        registerRefreshReceiver();
    }

    public WidgetController getController(int widgetId) {
        return this.controllers.get(widgetId);
    }

    /**
     * Starts every controller that is not yet running, including disposed ones, since only
     * isStarted is checked.
     */
    public void resumeControllers() {
        int count = this.controllers.size();
        for (int i = 0; i < count; i++) {
            int id = this.controllers.keyAt(i);
            WidgetController controller = this.controllers.get(id);
            if (!controller.isStarted()) {
                controller.start2();
            }
        }
    }

    /**
     * A refresh broadcast without "extra_widget_id" is ignored, as is an id with no controller.
     */
    private void onRefreshIntent(Intent intent) {
        int widgetId = intent.getIntExtra("extra_widget_id", -1);
        if (widgetId != -1) {
            WidgetController controller = this.controllers.get(widgetId);
            if (controller != null) {
                controller.refreshWeather();
            }
        }
    }

    private class RefreshReceiver extends BroadcastReceiver {
        private RefreshReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Log.debugMode) {
                Log.info("WidgetHost", "onReceive: intent=%s", intent);
            }
            WidgetHost.this.onRefreshIntent(intent);
        }
    }
}
