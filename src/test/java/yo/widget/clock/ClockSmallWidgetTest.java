package yo.widget.clock;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import yo.widget.WidgetTestSupport;

/**
 * The small clock widget (its own provider and layouts), once its provider gets Android's update,
 * shows the time and date of home's time zone, with home's name and temperature.
 */
@RunWith(RobolectricTestRunner.class)
public class ClockSmallWidgetTest {
    @BeforeClass
    public static void startServer() {
        WidgetTestSupport.startServer();
    }

    @Test
    public void smallClockWidgetShowsTimeOfLocation() {
        ClockWidgetTest.assertShowsTimeOfHome(WidgetTestSupport.addAndUpdate(new ClockSmallWidgetProvider()));
    }
}
