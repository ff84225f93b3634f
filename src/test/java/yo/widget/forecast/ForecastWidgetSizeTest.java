package yo.widget.forecast;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.view.ViewGroup;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import yo.app.R;
import yo.widget.WidgetTestSupport;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The forecast widget fits as many day cells as its width holds (5 at most) beside the wide live
 * cell; a widget lower than the time row needs drops the time row and the live cell's extra width.
 */
@RunWith(RobolectricTestRunner.class)
public class ForecastWidgetSizeTest {
    @BeforeClass
    public static void startServer() {
        WidgetTestSupport.startServer();
    }

    @Test
    public void dayCountFollowsWidthAndTimeRowFollowsHeight() {
        // live cell 110 dp, day cells 56 dp
        assertCellsAndTimeRow(WidgetTestSupport.addAndUpdate(new ForecastWidgetProvider(), 304, 151), 4, View.VISIBLE);
        assertCellsAndTimeRow(WidgetTestSupport.addAndUpdate(new ForecastWidgetProvider(), 180, 151), 2, View.VISIBLE);
        assertCellsAndTimeRow(WidgetTestSupport.addAndUpdate(new ForecastWidgetProvider(), 304, 100), 5, View.GONE);
    }

    private static void assertCellsAndTimeRow(int widgetId, int cells, int timeRowVisibility) {
        View root = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(widgetId);
        ViewGroup row = root.findViewById(R.id.forecast_row1);
        int n = 0;
        for (int i = 0; i < row.getChildCount(); i++) {
            if (row.getChildAt(i).findViewById(R.id.day_container) != null) n++;
        }
        assertEquals(cells, n);
        assertEquals(timeRowVisibility, root.findViewById(R.id.timeBar_row).getVisibility());
    }
}
