package yo.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import yo.app.R;
import yo.host.Host;
import yo.lib.model.ModelTestSupport;
import yo.widget.inspector.InspectorWidgetConfigurationActivity;
import yo.widget.inspector.InspectorWidgetProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A widget is added: its configuration screen opens with the widget id, the user picks a recent
 * place and the light theme and creates the widget; the screen answers RESULT_OK with the id and
 * the widget shows the place in the theme's text colour. The widget's configuration button opens
 * the screen on that place again, and leaving it after another theme repaints the widget.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperManagerShadow.class)
public class WidgetConfigurationTest {
    @BeforeClass
    public static void startServer() {
        WidgetTestSupport.startServer();
    }

    @Test
    public void configurationCreatesAndChangesWidget() throws Exception {
        // Only Paris's info is loaded before the recents are set.
        ModelTestSupport.loadLocationInfo("2988507");
        // Berlin's info is not loaded, so the picker leaves it out and row 1 is Paris.
        Host.getInstance().getHostModel().getLocationManager().putToRecents(Arrays.asList("gn:2950159", "gn:2988507"));
        final AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        // The shadow refuses to bind widget ids unless this is allowed.
        shadowOf(manager).setAllowedToBindAppWidgets(true);
        final int id = 201;
        // The widget must be bound to the inspector provider before its configuration screen opens
        // with the id.
        manager.bindAppWidgetIdIfAllowed(id, new ComponentName(RuntimeEnvironment.getApplication(), InspectorWidgetProvider.class), new Bundle());

        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        Activity activity = Robolectric.buildActivity(InspectorWidgetConfigurationActivity.class, intent).setup().get();
        activity.findViewById(R.id.location_name).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        assertEquals("Paris", ((TextView) activity.findViewById(R.id.location_name)).getText().toString());
        activity.findViewById(R.id.rb_theme_light).performClick();
        activity.findViewById(R.id.create_widget_button).performClick();

        // Android places a widget only if its configuration screen finishes with RESULT_OK and the
        // same widget id.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        WidgetTestSupport.runUntil(() -> "Paris".equals(WidgetTestSupport.textOf(id, R.id.location_name)));
        // 0xFF303030 is the light theme's text colour.
        assertEquals(0xFF303030, ((TextView) shadowOf(manager).getViewFor(id).findViewById(R.id.location_name)).getCurrentTextColor());

        shadowOf(manager).getViewFor(id).findViewById(R.id.btn_configuration).performClick();
        // The button's click starts the configuration screen; that started intent is used to build
        // the new screen.
        Intent reopen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<InspectorWidgetConfigurationActivity> screen = Robolectric.buildActivity(InspectorWidgetConfigurationActivity.class, reopen).setup();
        assertEquals("Paris", ((TextView) screen.get().findViewById(R.id.location_name)).getText().toString());
        // For a widget that already exists there is no create button; changes apply when the
        // screen is left.
        assertEquals(View.GONE, screen.get().findViewById(R.id.create_widget_button).getVisibility());
        screen.get().findViewById(R.id.rb_theme_dark).performClick();
        // Pausing and stopping the screen is what applies the dark theme.
        screen.pause().stop();
        // The dark theme paints the name white; Paris must stay the place.
        WidgetTestSupport.runUntil(() -> ((TextView) shadowOf(manager).getViewFor(id).findViewById(R.id.location_name)).getCurrentTextColor() == 0xFFFFFFFF);
        assertEquals("Paris", WidgetTestSupport.textOf(id, R.id.location_name));
    }
}
