package yo.app;

import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import rs.lib.font.TextField;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.ImageSprite;
import rs.lib.render.Point2;
import rs.lib.time.Moment;
import rs.lib.ui2.IconLabelButton;
import rs.lib.ui2.StateSkin;
import yo.app.activity.MainActivity;
import yo.lib.ui.timeBar.TimeBar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The time bar: a finger that takes the live cursor to the right moves the landscape's time on by
 * the share of the day it went over; dragging back before now returns to live time.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeBarDragTest {
    @BeforeClass
    public static void startServer() throws Exception {
        MainScreen.startServer();
    }

    @Test
    public void dragMovesTheTimeAndBackBeforeNowGoesLive() throws Exception {
        MainScreen screen = MainScreen.open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        TimeBar bar = screen.app.getViewHolder().stageView.getTimeBar().getTimeBar();
        Moment moment = screen.app.getModel().getMomentModel().moment;
        assertTrue("the start shows live time", moment.isLive());
        // hour marks: morning hours with "am", afternoon ones as "h:00"
        for (String label : screen.onGl(() -> labels(bar, new ArrayList<>()))) {
            if (label.matches(".*(am|pm|:).*")) assertTrue(label, label.matches("(1[0-2]|[1-9])( am|:00)"));
        }

        // from the cursor (now) to the right, as far as the screen lets a finger go
        float[] cursor = screen.onGl(() -> new float[]{
                bar.getXForTime(new Date(moment.getLocalTimeMs())), bar.getWidth(), bar.getWidth() - 2 * bar.sideMargin});
        float dx = Math.min(cursor[2] / 4, cursor[1] - 1 - cursor[0]);
        Point2 from = screen.pointOf(bar, cursor[0] / cursor[1], 0.5f);
        Point2 to = new Point2(from.x + dx, from.y);
        long now = moment.getLocalTimeMs();
        screen.drag(from, to);
        MainScreen.waitFor("the drag reaches the landscape's moment", () -> !moment.isLive());
        long expected = now + (long) (dx / cursor[2] * 24 * 3600 * 1000L);
        assertEquals("the time under the finger", expected, moment.getLocalTimeMs(), 10 * 60 * 1000L);
        // the live button that comes in shows its stripe with the rewind icon on it
        IconLabelButton live = screen.app.getViewHolder().stageView.getDayNightPanel().getLiveButton();
        List<DisplayObject> shown = screen.onGl(() -> new ArrayList<>(live.children));
        assertTrue("the live button's stripe", shown.get(0) instanceof StateSkin);
        assertTrue("the rewind icon", shown.stream().anyMatch(c -> c instanceof ImageSprite));

        // the bar now shows the day of the new time: back from its cursor by more than the way on
        float moved = screen.onGl(() -> bar.getXForTime(new Date(moment.getLocalTimeMs())));
        Point2 back = screen.pointOf(bar, moved / cursor[1], 0.5f);
        screen.drag(back, new Point2(back.x - dx - cursor[2] / 8, back.y));
        MainScreen.waitFor("dragging before now goes live", moment::isLive);
    }

    private static List<String> labels(DisplayObject object, List<String> out) {
        if (object instanceof TextField && object.isVisible()) out.add(((TextField) object).getText());
        if (object instanceof DisplayObjectContainer) for (DisplayObject child : ((DisplayObjectContainer) object).children) labels(child, out);
        return out;
    }
}
