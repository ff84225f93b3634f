package yo.widget;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import yo.app.R;
import yo.widget.clock.ClockSmallWidgetProvider;
import yo.widget.clock.ClockWidgetProvider;
import yo.widget.inspector.InspectorWidgetProvider;
import yo.widget.small.NanoWidgetProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each widget picks its layout by the size the launcher reports: the nano widget's large text from
 * 58 dp high, the clock's large clock from 145 dp high, the small clock's large clock only when it
 * is both 58 dp high and 300 dp wide, the inspector's fourth line above 130 dp high.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetSizeClassTest {
    @BeforeClass
    public static void startServer() {
        WidgetTestSupport.startServer();
    }

    @Test
    public void layoutFollowsReportedSize() {
        // 58 against 57 dp high pins the nano threshold at 58.
        assertTrue(textSize(new NanoWidgetProvider(), 58, 58, R.id.temperature) > textSize(new NanoWidgetProvider(), 58, 57, R.id.temperature));
        assertTrue(textSize(new ClockWidgetProvider(), 250, 145, R.id.clock) > textSize(new ClockWidgetProvider(), 250, 144, R.id.clock));
        // The small clock's layout at 299 dp wide is the baseline.
        float smallClock = textSize(new ClockSmallWidgetProvider(), 299, 58, R.id.clock);
        assertTrue(textSize(new ClockSmallWidgetProvider(), 300, 58, R.id.clock) > smallClock);
        // 300 dp wide but 57 high keeps the small clock: both limits are needed.
        assertEquals(smallClock, textSize(new ClockSmallWidgetProvider(), 300, 57, R.id.clock), 0);
        // 131 against 130 dp: the fourth line needs strictly more than 130.
        assertEquals(View.VISIBLE, view(WidgetTestSupport.addAndUpdate(new InspectorWidgetProvider(), 250, 131), R.id.line4).getVisibility());
        assertEquals(View.GONE, view(WidgetTestSupport.addAndUpdate(new InspectorWidgetProvider(), 250, 130), R.id.line4).getVisibility());
    }

    private static float textSize(android.appwidget.AppWidgetProvider provider, int widthDp, int heightDp, int viewId) {
        // Every call binds a new widget id, so no layout carries over between sizes.
        return ((TextView) view(WidgetTestSupport.addAndUpdate(provider, widthDp, heightDp), viewId)).getTextSize();
    }

    private static View view(int widgetId, int viewId) {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(widgetId).findViewById(viewId);
    }
}
