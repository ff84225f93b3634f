package yo.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import yo.app.R;
import yo.lib.model.ModelTestSupport;
import yo.lib.model.server.YoServer;
import yo.server.WeatherServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Binds a widget id to a provider and sends the provider the update broadcast as Android does;
 * the weather and location server replacement answers the widget's requests.
 */
public final class WidgetTestSupport {
    private static WeatherServer ourServer;
    /**
     * Ids start at 101 and each added widget takes a new one, so widgets never share drawn views.
     */
    private static int ourLastId = 100;

    /** Called before Host starts, so that Host and YoServer read the replacement's url */
    public static void startServer() {
        // Starts once per JVM; later calls keep the first url.
        if (ourServer != null) return;
        try {
            // Port 0 takes any free port.
            ourServer = WeatherServer.start("127.0.0.1", 0);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // Host and YoServer read this property, so it has to be set before they start.
        System.setProperty(YoServer.SERVER_URL_PROPERTY, ourServer.getUrl());
    }

    /** Binds a new widget id to the provider, sends the provider ACTION_APPWIDGET_UPDATE for it and returns the id */
    public static int addAndUpdate(AppWidgetProvider provider) {
        return addAndUpdate(provider, new Bundle());
    }

    /** As the launcher binds a widget of this size in dp */
    public static int addAndUpdate(AppWidgetProvider provider, int widthDp, int heightDp) {
        Bundle options = new Bundle();
        // Minimum and maximum are the same, so the provider sees one size whichever bound it
        // reads.
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, widthDp);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, heightDp);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, heightDp);
        return addAndUpdate(provider, options);
    }

    private static int addAndUpdate(AppWidgetProvider provider, Bundle options) {
        AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        // Without this, binding returns false and the method throws.
        shadowOf(manager).setAllowedToBindAppWidgets(true);
        int id = ++ourLastId;
        if (!manager.bindAppWidgetIdIfAllowed(id, new ComponentName(RuntimeEnvironment.getApplication(), provider.getClass()), options)) {
            throw new IllegalStateException("widget id not bound");
        }
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id});
        // onReceive is called directly rather than through a broadcast, so the update starts on
        // this thread.
        provider.onReceive(RuntimeEnvironment.getApplication(), intent);
        return id;
    }

    /** The text that the view with this id shows in the views that AppWidgetManager got for the widget, or null */
    public static String textOf(int widgetId, int viewId) {
        View root = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(widgetId);
        // Null until AppWidgetManager has received views for the widget.
        if (root == null) return null;
        TextView view = root.findViewById(viewId);
        return view == null ? null : view.getText().toString();
    }

    /** The texts of all views with this id (a row's cells share their ids), joined by spaces */
    public static String textsOf(int widgetId, int viewId) {
        View root = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(widgetId);
        StringBuilder b = new StringBuilder();
        if (root != null) collectTexts(root, viewId, b);
        // trim drops the trailing space; the result is empty when no view matches.
        return b.toString().trim();
    }

    private static void collectTexts(View view, int viewId, StringBuilder b) {
        // A view is collected only when the id matches and it is a TextView.
        if (view.getId() == viewId && view instanceof TextView) b.append(((TextView) view).getText()).append(' ');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), viewId, b);
        }
    }

    /** Waits until the widget shows a temperature, then checks it is home's (Oxford's) name and a whole number (the degree sign shows in metric units and at 0 °C) */
    public static void assertShowsHomeAndTemperature(final int widgetId) {
        runUntil(() -> {
            String t = textOf(widgetId, R.id.temperature);
            // Null or digit-less text means the weather has not reached the widget yet.
            return t != null && t.matches(".*\\d.*");
        });
        assertEquals("Oxford", textOf(widgetId, R.id.location_name));
        String t = textOf(widgetId, R.id.temperature);
        // An optional +, minus sign U+2212 or hyphen, digits and an optional degree sign, e.g.
        // "−3°" or "12".
        assertTrue(t, t.matches("[+\\u2212-]?\\d+\\u00B0?"));
    }

    public static void runUntil(java.util.function.BooleanSupplier condition) {
        ModelTestSupport.runUntil(condition);
    }
}
