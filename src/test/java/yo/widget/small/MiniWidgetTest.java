package yo.widget.small;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import yo.widget.WidgetTestSupport;

/**
 * The mini widget, added on home (Oxford until a place is chosen), shows its name and the
 * temperature of the server's weather once its provider gets Android's update.
 */
@RunWith(RobolectricTestRunner.class)
public class MiniWidgetTest {
    @BeforeClass
    public static void startServer() {
        WidgetTestSupport.startServer();
    }

    @Test
    public void miniWidgetShowsLocationAndTemperature() {
        WidgetTestSupport.assertShowsHomeAndTemperature(WidgetTestSupport.addAndUpdate(new MiniWidgetProvider()));
    }
}
