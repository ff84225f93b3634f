/*
 * Checks the weather panel's open, page and close moves in screen coordinates. positions reads the
 * header bar's top and the folder's top and bottom on screen, taken closed, open and closed again,
 * and compared with exact equality. textsWithin walks the panel's display tree and gathers the
 * texts of shown TextFields whose left edge falls between the panel's left and right screen x.
 * Comparing the lists from the first page, the next page and the first page again shows that a
 * swipe changed the page and that the swipe back restored it.
 */
package yo.app;

import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rs.lib.font.TextField;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.Point2;
import rs.lib.ui.ListScroller;
import rs.lib.ui3.DisplayUtil;
import yo.app.activity.MainActivity;
import yo.app.view.InspectorPanelController;
import yo.app.view.hud2.MainView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The weather panel on a phone: a tap on the temperature opens it in place under the time bar,
 * with the header still at the top and the whole panel on screen, as wide as the screen less its
 * margins with its texts on it; a swipe shows its next page and keeps it open, a swipe back the
 * first page; a tap on the panel's middle closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class InspectorTapTest {
    @BeforeClass
    public static void startServer() throws Exception {
        MainScreen.startServer();
    }

    @Test
    public void tapOpensAndClosesThePanelInPlace() throws Exception {
        MainScreen screen = MainScreen.open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        MainView view = screen.app.getViewHolder().stageView;
        InspectorPanelController inspector = view.getInspectorHud();
        float[] closed = positions(screen, view);
        assertEquals("the header at the top", 0, closed[0], 0);

        screen.tap(screen.pointOf(inspector.getTemperatureIndicator(), 0.5f, 0.5f));
        // Both conditions are needed, since positions read while the panel still morphs would
        // catch it mid-animation.
        MainScreen.waitFor("the panel opens", () -> inspector.getFolder().isOpen() && !inspector.isMorphing());
        float[] open = positions(screen, view);
        assertEquals("the header stays at the top", 0, open[0], 0);
        assertEquals("the panel opens where the temperature was", closed[1], open[1], 0);
        assertTrue("the panel grows down", open[2] > closed[2]);
        assertTrue("the whole panel on screen", open[2] <= view.getHeight());
        DisplayObject panel = (DisplayObject) inspector.getFolder().getFullView();
        // Fractions 0,0 and 1,1 give the panel's top-left and bottom-right corners on screen.
        Point2 left = screen.pointOf(panel, 0, 0), right = screen.pointOf(panel, 1, 1);
        // On a view 1080 wide, the left edge must lie from 0 up to 54 and the right edge above
        // 1026 up to 1080.
        assertTrue("the panel spans the screen less its margins", left.x >= 0 && left.x < view.getWidth() * 0.05f
                && right.x <= view.getWidth() && right.x > view.getWidth() * 0.95f);
        // The display tree is read on the GL thread through onGl.
        List<String> texts = screen.onGl(() -> textsWithin(panel, left.x, right.x, new ArrayList<>()));
        assertTrue("the panel's texts on screen: " + texts, texts.size() >= 5
                && texts.contains(inspector.getFolder().getFullView().getTemperatureTxt().getText()));

        ListScroller pages = inspector.getFolder().getFullView().getSwipeController();
        // A right-to-left drag at 60% of the panel's height, from 85% to 10% of its width.
        screen.drag(screen.pointOf(panel, 0.85f, 0.6f), screen.pointOf(panel, 0.1f, 0.6f));
        MainScreen.waitFor("the swipe settles on the next page", () -> pages.getSelectedIndex() == 1);
        MainScreen.idle();
        List<String> next = screen.onGl(() -> textsWithin(panel, left.x, right.x, new ArrayList<>()));
        assertTrue("a swipe leaves the panel open", inspector.getFolder().isOpen() && !inspector.isMorphing());
        // At least one of the next page's texts must be absent from the first page, which proves
        // the visible page changed.
        assertTrue("the next page's texts on screen: " + next, next.size() >= 3 && !texts.containsAll(next));
        screen.drag(screen.pointOf(panel, 0.1f, 0.6f), screen.pointOf(panel, 0.85f, 0.6f));
        MainScreen.waitFor("the swipe back settles on the first page", () -> pages.getSelectedIndex() == 0);
        List<String> back = screen.onGl(() -> textsWithin(panel, left.x, right.x, new ArrayList<>()));
        // Disjoint means no text seen on the next page is still in view once the first page is
        // back.
        assertTrue("the first page back: " + back, inspector.getFolder().isOpen() && Collections.disjoint(back, next)
                && back.contains(inspector.getFolder().getFullView().getTemperatureTxt().getText()));

        screen.tap(screen.pointOf(panel, 0.5f, 0.5f));
        MainScreen.waitFor("the panel closes", () -> !inspector.getFolder().isOpen() && !inspector.isMorphing());
        float[] again = positions(screen, view);
        assertEquals("the header at the top", 0, again[0], 0);
        assertEquals("the temperature back in its place", closed[1], again[1], 0);
        // Zero tolerance: the panel's bottom must return exactly to its closed value.
        assertEquals(closed[2], again[2], 0);
    }

    /** The panel's visible texts whose left edge lies within the panel. */
    private static List<String> textsWithin(DisplayObject object, float left, float right, List<String> texts) {
        if (object instanceof TextField && MainScreen.shows(object)) {
            // The TextField's local origin mapped to global coordinates gives its left edge on
            // screen.
            float x = DisplayUtil.localToGlobal(object, new Point2(0, 0)).x;
            // Half-open range: a text starting exactly at right is left out.
            if (x >= left && x < right) texts.add(((TextField) object).getText());
        }
        if (object instanceof DisplayObjectContainer) {
            // Children are visited whether or not their container matched, and every match goes
            // into the one list that is returned.
            for (DisplayObject child : ((DisplayObjectContainer) object).children) textsWithin(child, left, right, texts);
        }
        return texts;
    }

    /** On screen: the header's top, the panel's top and its bottom. */
    private static float[] positions(MainScreen screen, MainView view) throws Exception {
        DisplayObject folder = view.getInspectorHud().getFolder();
        // Fraction 0 of the height gives an object's top on screen and 1 its bottom.
        return new float[]{screen.pointOf(view.getHeaderPanel().getHeaderBar(), 0, 0).y,
                screen.pointOf(folder, 0, 0).y, screen.pointOf(folder, 0, 1).y};
    }
}
