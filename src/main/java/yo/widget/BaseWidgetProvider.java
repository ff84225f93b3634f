/*
 * Receives app-widget broadcasts for one provider kind and hands each widget id to its
 * WidgetController in the host's WidgetHost. onUpdate creates a controller for each new id and
 * starts it. onDeleted tears the controller down and drops the widget's saved state from the
 * shared WidgetConfig. Intents and option changes go to the controller for the id they carry.
 * Update and delete each end with a single notifyIfDirty, so config listeners hear once per batch
 * and not once per widget.
 */
package yo.widget;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import rs.lib.AppContext;
import rs.lib.Log;

import yo.host.Host;
import yo.host.model.options.Options;

public class BaseWidgetProvider extends AppWidgetProvider {
    /**
     * The order matches the ids mapped in WidgetHost.createController, so each index is a provider
     * id: index 3 "forecast" pairs with ForecastWidgetController. Index 0 has no controller.
     */
    public static String[] providerNames = new String[]{"empty", "mini", "nano", "forecast", "inspector", "clock", "clock_small"};
    /**
     * Set by the subclass and passed to onWidgetCreated2 to choose the controller type. WidgetHost
     * rejects -1.
     */
    protected int providerId;

    protected BaseWidgetProvider(int id) {
        if (Log.debugMode) {
            Log.info("WidgetProvider(), providerId=" + id);
        }
        this.providerId = id;
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        if (Log.debugMode) {
            Log.info("WidgetProvider.onDeleted()");
        }
        // Fetched once before the loop. removeWidget only marks the config dirty, and the
        // listeners are told after the loop.
        WidgetConfig config = Host.getInstance().getHostModel().getWidgetConfig();
        for (int id : appWidgetIds) {
            if (Log.debugMode) {
                Log.info("widget deleted, id=" + id);
            }
            WidgetHost wh = Host.getInstance().getWidgetManager();
            WidgetController controller = wh.getController(id);
            if (controller == null) {
                Log.error("WidgetProvider.onDeleted(), widgetController not found for id=" + id + ", skipped");
                // Continues with the next id; the config notification and options invalidation
                // below still run.
                continue;
            }
            // The controller is taken out of the host before it is disposed, so nothing in the
            // host can reach a disposed controller. The saved widget state is dropped after that.
            wh.removeController(id);
            controller.dispose();
            config.removeWidget(id);
            if (controller instanceof Host.OrientationListener) {
                Host.getInstance().removeOrientationListener((Host.OrientationListener) controller);
            }
        }
        config.notifyIfDirty();
        Options.getMainThreadInstance().invalidate();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class dispatches to onUpdate, onDeleted and the other callbacks. After that,
        // any broadcast with extras is also offered to a controller.
        super.onReceive(context, intent);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Bundle.getInt returns 0 when the key is absent, so an intent without an id looks up
            // controller 0. If none exists, nothing happens.
            int widgetId = extras.getInt("appWidgetId");
            WidgetController controller = Host.getInstance().getWidgetManager().getController(widgetId);
            if (controller != null) {
                controller.handleIntent(intent);
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] ids) {
        if (Log.debugMode) {
            Log.info("WidgetProvider.onUpdate(), Host=" + Host.getInstance() + ", appWidgetIds.length=" + ids.length);
        }
        WidgetHost widgetHost = Host.getInstance().getWidgetManager();
        for (int id : ids) {
            WidgetController widgetController = widgetHost.getController(id);
            if (widgetController == null) {
                // The controller is built with the application context rather than the receiver's
                // context.
                widgetController = widgetHost.onWidgetCreated2(AppContext.getInstance().getContext(), this.providerId, id);
                if (widgetController == null) {
                    Log.info("widgetController is null, skipped");
                    // This return ends the whole loop. Any remaining ids are not started, and the
                    // notifyIfDirty after the loop is skipped.
                    return;
                }
            }
            // A controller that is already started is left alone, so repeated updates do not
            // restart it.
            if (!widgetController.isStarted()) {
                widgetController.start2();
                if (Log.debugMode) {
                    Log.info("WidgetProvider.onUpdate(), widgetId=" + id);
                }
            }
        }
        Host.getInstance().getHostModel().getWidgetConfig().notifyIfDirty();
    }

    @Override
    @TargetApi(16)
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int widgetId, Bundle newOptions) {
        WidgetController controller = Host.getInstance().getWidgetManager().getController(widgetId);
        if (controller != null) {
            controller.onRestore(newOptions);
        }
    }
}
