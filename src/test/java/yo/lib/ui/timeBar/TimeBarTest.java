/*
 * Three checks on the time bar. Each builds the bar from the fixture's location and moment model
 * once the forecast is in, at 800 by 80, on the render thread. The drag test moves the moment one
 * day ahead, then drags by quarters of the inner width. The clock-format test switches the app's
 * time format between frames. The right-to-left test flips the locale flag around one frame and
 * compares a label's position.
 */
package yo.lib.ui.timeBar;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import rs.lib.AppContext;
import rs.lib.font.TextField;
import rs.lib.locale.RsLocale;
import rs.lib.render.StageTestSupport;
import rs.lib.time.DateUtils;
import rs.lib.time.Moment;
import rs.lib.time.TimeFormat;

import yo.lib.model.ModelTestSupport;
import yo.lib.ui.UiTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Dragging along the bar moves its moment through the shown day, six hours for a quarter of the bar, and the cursor follows */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TimeBarTest {

    @Test
    public void draggingScrubsThroughTheDay() throws Throwable {
        UiTestSupport model = new UiTestSupport();
        ModelTestSupport.runUntil(model.location.weather.forecast::have);
        StageTestSupport.onRenderThread((renderer, stage) -> {
            UiTestSupport.startLibrary(renderer, stage);
            TimeBar bar = new TimeBar(model.location, model.momentModel);
            stage.addChild(bar);
            bar.setSize(800, 80);
            bar.validate();
            StageTestSupport.frame(renderer);

            // tomorrow: the bar spans that day, every time on it is still to come
            Moment moment = bar.getMoment();
            moment.setLocalTimeMs(moment.getLocalTimeMs() + DateUtils.MS_PER_DAY);
            // The inner width leaves out a side margin on each edge; a quarter of it is the span
            // the drag assertions treat as six hours.
            float quarter = (800 - bar.sideMargin * 2) / 4;
            // Press at x=400, then move one quarter to the right.
            StageTestSupport.touch(stage, MotionEvent.ACTION_DOWN, 400, 40);
            StageTestSupport.touch(stage, MotionEvent.ACTION_MOVE, 400 + quarter, 40);
            // The time after the first move is the base for measuring the second move.
            long first = moment.getLocalTimeMs();
            // three quarters along the bar is 18:00
            assertEquals(18, DateUtils.hourOfDay(moment.getEffectiveLocal()), 0.01);
            StageTestSupport.touch(stage, MotionEvent.ACTION_MOVE, 400 + 2 * quarter, 40);
            StageTestSupport.touch(stage, MotionEvent.ACTION_UP, 400 + 2 * quarter, 40);
            // After the drag, the moment is no longer live.
            assertFalse(moment.isLive());
            // The second move is one more quarter: 86400000 / 4 = 21600000 ms, six hours, within
            // one minute.
            assertEquals(DateUtils.MS_PER_DAY / 4, moment.getLocalTimeMs() - first, 60000);

            // Validated again so the cursor is placed for the new moment before its x is compared.
            bar.validate();
            assertEquals(bar.getXForTime(moment.getEffectiveLocal()), bar.getCursor().getX(), 1);
        });
        model.dispose();
    }

    @Test
    public void hourMarksFollowTheClockFormat() throws Throwable {
        UiTestSupport model = new UiTestSupport();
        ModelTestSupport.runUntil(model.location.weather.forecast::have);
        StageTestSupport.onRenderThread((renderer, stage) -> {
            UiTestSupport.startLibrary(renderer, stage);
            // h:mm:ss selects the 12-hour clock.
            AppContext.getInstance().setTimeFormat(TimeFormat.parse("h:mm:ss"));
            TimeBar bar = new TimeBar(model.location, model.momentModel);
            stage.addChild(bar);
            bar.setSize(800, 80);
            StageTestSupport.frame(renderer);
            // Label txt_4 is the one that shows midnight on this bar.
            TextField midnight = (TextField) bar.getTimeLayer().getLabelsContainer().getChildByName("txt_4");
            assertEquals("12 am", midnight.getText());

            // the user switches to the 24-hour clock
            AppContext.getInstance().setTimeFormat(TimeFormat.parse("H:mm:ss"));
            StageTestSupport.frame(renderer);
            // The same TextField gets the new text on the next frame; it is not replaced.
            assertEquals("24:00", midnight.getText());
        });
        model.dispose();
    }

    @Test
    public void rightToLeftMirrorsTheTemperatureLabels() throws Throwable {
        UiTestSupport model = new UiTestSupport();
        ModelTestSupport.runUntil(model.location.weather.forecast::have);
        StageTestSupport.onRenderThread((renderer, stage) -> {
            UiTestSupport.startLibrary(renderer, stage);
            TimeBar bar = new TimeBar(model.location, model.momentModel);
            stage.addChild(bar);
            bar.setSize(800, 80);
            StageTestSupport.frame(renderer);
            TemperatureLayer layer = bar.getTemperatureLayer();
            TextField label = (TextField) layer.getChildByName("txt_0");
            float left = label.getX();

            // The flag is global, so it is reset straight after the frame.
            RsLocale.rightToLeft = true;
            layer.invalidate();
            StageTestSupport.frame(renderer);
            RsLocale.rightToLeft = false;
            // the label keeps its place measured from the other edge
            assertEquals(layer.getWidth() - left - label.getTextWidth(), label.getX(), 0.01);
        });
        model.dispose();
    }
}
