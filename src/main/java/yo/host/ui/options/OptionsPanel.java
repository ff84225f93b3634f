package yo.host.ui.options;

import android.annotation.TargetApi;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.os.Build;

import yo.widget.clock.ClockSmallWidgetProvider;

/**
 * Creates a widget on the home screen where the launcher supports pinning (Android 8.0 and
 * later): the small clock widget, the type that the widget settings screen configures.
 */
public class OptionsPanel {
    private Activity activity;

    public OptionsPanel(Activity activity) {
        this.activity = activity;
    }

    @TargetApi(26)
    public void createWidget() {
        if (activity == null || Build.VERSION.SDK_INT < 26) return;
        AppWidgetManager manager = AppWidgetManager.getInstance(activity);
        if (!manager.isRequestPinAppWidgetSupported()) return;
        manager.requestPinAppWidget(new ComponentName(activity, ClockSmallWidgetProvider.class), null, null);
    }

    public void dispose() {
        activity = null;
    }
}
