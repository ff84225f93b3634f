/*
 * Tests the display tree on a render thread set up by StageTestSupport. It checks how a parent's
 * offset and scale and a child's pivot and rotation combine into world transforms and point
 * mapping in both directions. It also checks that alpha multiplies and visibility passes down the
 * tree, that the stage reference is set on add and cleared on remove, and that addChildAt moves a
 * child already in the list.
 */
package rs.lib.render;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import rs.lib.ui3.DisplayUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DisplayObjectTest {

    @Test
    public void nestedTransformsMapPointsBothWays() throws Throwable {
        StageTestSupport.onRenderThread((renderer, stage) -> {
            DisplayObjectContainer parent = new DisplayObjectContainer();
            parent.setX(100);
            parent.setScaleX(2);
            parent.setScaleY(2);
            DisplayObjectContainer child = new DisplayObjectContainer();
            child.setPivotX(10);
            child.setRotation((float) (Math.PI / 2));
            parent.addChild(child);
            stage.addChild(parent);
            assertSame(stage, child.stage);

            // (10, 0) is the pivot, so it lands at the child's origin; (10, 5) turns to (-5, 0)
            Point2 p = DisplayUtil.localToGlobal(child, new Point2(10, 5));
            // After the turn to (-5, 0), the parent's scale 2 gives (-10, 0) and its x of 100
            // shifts that to (90, 0).
            assertEquals(90, p.x, 1e-3);
            assertEquals(0, p.y, 1e-3);
            // Mapping into the parent undoes its offset and scale: ((120 - 100) / 2, 10 / 2) =
            // (10, 5).
            Point2 back = DisplayUtil.globalToLocal(parent, new Point2(120, 10));
            assertEquals(10, back.x, 1e-3);
            assertEquals(5, back.y, 1e-3);

            // moving the parent moves the child; the pivot, turned, lifts it by 10 at scale 2
            parent.setY(50);
            // The pivot (10, 0) turned by 90 degrees is (0, 10). Subtracting it, then scaling by
            // 2, puts the child's origin at 20 above the parent's y of 50.
            assertEquals(50 - 2 * 10, child.getWorldTransform()[5], 1e-3);

            parent.setAlpha(0.5f);
            child.setAlpha(0.5f);
            // World alpha is the product of the chain: 0.5 × 0.5 = 0.25.
            assertEquals(0.25f, child.getWorldAlpha(), 1e-6);
            parent.setVisible(false);
            assertFalse(child.isWorldVisible());

            stage.removeChild(parent);
            assertEquals(null, child.stage);
            StageTestSupport.frame(renderer);
        });
    }

    @Test
    public void childMovedToTheEndIsDrawnLast() throws Throwable {
        StageTestSupport.onRenderThread((renderer, stage) -> {
            DisplayObjectContainer back = new DisplayObjectContainer();
            stage.addChild(back);
            stage.addChild(new DisplayObjectContainer());
            int n = stage.children.size();
            // Index n is past the last slot. Moving the already-added child there puts it last and
            // leaves the count at n, so it is taken out before it is reinserted.
            stage.addChildAt(back, n);
            assertSame(back, stage.getChildAt(n - 1));
            assertEquals(n, stage.children.size());
        });
    }
}
