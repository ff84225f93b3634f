/*
 * Tests LayoutContainer with HorizontalLayout and FlowLayout. A frame sets each child's position
 * and the container's own size from gap, padding, vertical alignment and child sizes. It also
 * checks that a flow limited in width wraps the second child to a new row.
 */
package rs.lib.ui2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import rs.lib.render.ColorRect;
import rs.lib.render.StageTestSupport;
import rs.lib.ui2.layout.FlowLayout;
import rs.lib.ui2.layout.HorizontalLayout;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LayoutContainerTest {

    @Test
    public void controlsAreLaidOutOnTheNextFrame() throws Throwable {
        StageTestSupport.onRenderThread((renderer, stage) -> {
            HorizontalLayout layout = new HorizontalLayout();
            layout.setGap(5);
            layout.setPadding(2);
            layout.setVerticalAlign(2);
            LayoutContainer row = new LayoutContainer(layout);
            Container first = new Container();
            first.setSize(10, 20);
            ProgressBar2 bar = new ProgressBar2();
            bar.setSize(30, 10);
            bar.setPercent(50);
            row.addChild(first);
            row.addChild(bar);
            stage.addChild(row);

            StageTestSupport.frame(renderer);
            // x = padding 2 + first width 10 + gap 5 = 17.
            assertEquals(17, bar.getX(), 0);
            // The row's tallest child is 20 high, so the 10-high bar sits at 2 + (20 - 10) / 2 =
            // 7.
            assertEquals(7, bar.getY(), 0);
            // Width 2 + 10 + 5 + 30 + 2 = 49, and height 2 + 20 + 2 = 24.
            assertEquals(49, row.getWidth(), 0);
            assertEquals(24, row.getHeight(), 0);
            // the fill of a 30 wide bar at 50% with inset 2 is 11 wide
            assertEquals(11, ((ColorRect) bar.getChildAt(1)).getWidth(), 1e-4);

            // a width-constrained flow wraps the second control to a new row
            FlowLayout flow = new FlowLayout();
            flow.setVerticalGap(3);
            LayoutContainer box = new LayoutContainer(flow);
            // Two 20-wide children need 40, more than the set width of 35, so b starts a second
            // row.
            box.setWidth(35);
            Container a = new Container();
            a.setSize(20, 10);
            Container b = new Container();
            b.setSize(20, 10);
            box.addChild(a);
            box.addChild(b);
            stage.addChild(box);
            StageTestSupport.frame(renderer);
            assertEquals(0, b.getX(), 0);
            // b.y = row height 10 + vertical gap 3 = 13, and the box height is 10 + 3 + 10 = 23.
            assertEquals(13, b.getY(), 0);
            assertEquals(23, box.getHeight(), 0);
        });
    }
}
