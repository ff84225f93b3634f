package yo.widget.inspector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import yo.widget.WidgetTestSupport;

/**
 * The inspector widget, once its provider gets Android's update, shows home's name and the
 * temperature of the server's current weather.
 */
@RunWith(RobolectricTestRunner.class)
public class InspectorWidgetTest {
    @BeforeClass
    public static void startServer() {
        WidgetTestSupport.startServer();
    }

    @Test
    public void inspectorWidgetShowsLocationAndTemperature() {
        WidgetTestSupport.assertShowsHomeAndTemperature(WidgetTestSupport.addAndUpdate(new InspectorWidgetProvider()));
    }
}
