/*
 * Tests TapListener on a stage. A tap inside an interactive container calls the handler with the
 * container as hit target, while a touch outside it or a drag past the threshold does not. After
 * remove(), the handler is no longer called.
 */
package rs.lib.ui3;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import rs.lib.render.ColorRect;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.MotionEventWrapper;
import rs.lib.render.StageTestSupport;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TapListenerTest {

    @Test
    public void tapOnTargetCallsHandlerAndDragDoesNot() throws Throwable {
        StageTestSupport.onRenderThread((renderer, stage) -> {
            DisplayObjectContainer button = new DisplayObjectContainer();
            button.setInteractive(true);
            button.setX(100);
            button.setY(100);
            ColorRect face = new ColorRect();
            // The 50 × 50 face inside the container at (100, 100) covers 100 to 150 on both axes.
            face.setSize(50, 50);
            button.addChild(face);
            stage.addChild(button);
            final ArrayList<MotionEventWrapper> taps = new ArrayList<>();
            TapListener listener = new TapListener();
            // The cast picks the Handler form for the method reference taps::add.
            listener.add(button, (TapListener.Handler) taps::add);

            StageTestSupport.touch(stage, MotionEvent.ACTION_DOWN, 120, 120);
            StageTestSupport.touch(stage, MotionEvent.ACTION_UP, 121, 120);
            assertEquals(1, taps.size());
            // The point lies on the face ColorRect, yet the hit target reported is the interactive
            // container.
            assertEquals(button, taps.get(0).hitTarget);

            // a touch outside misses; a drag past the threshold is no tap
            StageTestSupport.touch(stage, MotionEvent.ACTION_DOWN, 10, 10);
            StageTestSupport.touch(stage, MotionEvent.ACTION_UP, 10, 10);
            StageTestSupport.touch(stage, MotionEvent.ACTION_DOWN, 110, 110);
            // A move of (30, 35) from the down point passes the tap threshold, though it stays
            // inside the 100 to 150 area.
            StageTestSupport.touch(stage, MotionEvent.ACTION_MOVE, 140, 145);
            StageTestSupport.touch(stage, MotionEvent.ACTION_UP, 140, 145);
            assertEquals(1, taps.size());

            listener.remove();
            StageTestSupport.touch(stage, MotionEvent.ACTION_DOWN, 120, 120);
            StageTestSupport.touch(stage, MotionEvent.ACTION_UP, 120, 120);
            // After remove() the listener ignores taps, so the count stays at 1.
            assertEquals(1, taps.size());
        });
    }
}
