package yo.widget;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import yo.app.R;
import yo.host.Host;
import yo.lib.model.ModelTestSupport;
import yo.widget.small.MiniWidgetProvider;

import static org.junit.Assert.assertEquals;

/**
 * A start of the update service makes every live widget reload its location: a widget whose
 * stored place changed shows the new place.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetUpdateServiceTest {
    @BeforeClass
    public static void startServer() {
        WidgetTestSupport.startServer();
    }

    @Test
    public void serviceStartRefreshesWidgets() throws Exception {
        final int id = WidgetTestSupport.addAndUpdate(new MiniWidgetProvider());
        WidgetTestSupport.runUntil(() -> "Oxford".equals(WidgetTestSupport.textOf(id, R.id.location_name)));

        ModelTestSupport.loadLocationInfo("2988507");
        Host.getInstance().getHostModel().getWidgetConfig().getWidget(id).locationId = "gn:2988507";
        Robolectric.buildService(WidgetUpdateService.class).create().startCommand(0, 1);

        WidgetTestSupport.runUntil(() -> "Paris".equals(WidgetTestSupport.textOf(id, R.id.location_name)));
        assertEquals("Paris", WidgetTestSupport.textOf(id, R.id.location_name));
    }
}
