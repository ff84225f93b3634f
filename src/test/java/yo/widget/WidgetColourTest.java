/*
 * Adds two mini widgets, one on home and one moved to Paris, after setting the widget style's
 * colours and background alpha. It reads the painted views back from Robolectric's
 * AppWidgetManager shadow to check the text colour and the background's colour filter and alpha.
 * It then makes Paris the place the app shows now and checks that only the Paris widget takes the
 * blue highlight.
 */
package yo.widget;

import android.appwidget.AppWidgetManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.lib.time.Moment;

import yo.app.R;
import yo.host.Host;
import yo.lib.model.ModelTestSupport;
import yo.widget.small.MiniWidgetProvider;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A widget paints the style's colours opaque, with the background's transparency as the image's
 * alpha; a widget on the place that the app shows now (other than home) is highlighted in blue.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetColourTest {
    @BeforeClass
    public static void startServer() {
        WidgetTestSupport.startServer();
    }

    @Test
    public void styleColoursAndCurrentPlaceHighlight() throws Exception {
        WidgetConfig style = Host.getInstance().getHostModel().getWidgetConfig();
        // Both colours are given with an alpha of 0, so the expected 0xFF123456 and 0xFFFF0000
        // show that the widget paints them opaque.
        style.backgroundColor = 0x00123456;
        style.textColor = 0x00FF0000;
        // A background alpha of 0.5 is expected back as an image alpha of 127, half of 255 without
        // its fraction.
        style.setBackgroundAlpha(0.5f);
        final int home = WidgetTestSupport.addAndUpdate(new MiniWidgetProvider());
        final int paris = WidgetTestSupport.addAndUpdate(new MiniWidgetProvider());
        // Paris's info has to be loaded before the widget can show its name.
        ModelTestSupport.loadLocationInfo("2988507");
        Host.getInstance().getHostModel().getWidgetConfig().getWidget(paris).locationId = "gn:2988507";
        // The changed location id reaches the views only on this update, which the next line waits
        // for.
        Host.getInstance().getWidgetManager().updateWidgets();
        WidgetTestSupport.runUntil(() -> "Paris".equals(WidgetTestSupport.textOf(paris, R.id.location_name)));

        assertEquals(0xFFFF0000, ((TextView) view(home, R.id.location_name)).getCurrentTextColor());
        assertBackground(home, 0xFF123456, 127);
        assertBackground(paris, 0xFF123456, 127);

        // Storing a moment for the Paris id marks it as the place the app shows now; the home
        // widget keeps the style's colour.
        Host.getInstance().getSettingsStore().update("gn:2988507", new Moment());
        assertBackground(paris, 0xFF117EB1, 204);
        assertBackground(home, 0xFF123456, 127);
    }

    private static void assertBackground(int widgetId, int color, int alpha) {
        ImageView background = (ImageView) view(widgetId, R.id.widget_background);
        // The filters are compared by equals, so colour and mode must both match, with SRC_ATOP
        // tinting the image.
        assertEquals(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP), background.getColorFilter());
        assertEquals(alpha, background.getImageAlpha());
    }

    private static android.view.View view(int widgetId, int viewId) {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(widgetId).findViewById(viewId);
    }
}
