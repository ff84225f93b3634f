/*
 * Tests IconLabelButton on a render thread. In toggle mode each tap flips the pressed state shown
 * on the skin, while in push mode the skin is released after the gesture. onPressed fires for each
 * gesture ending on the button, and the stage marks an up event as a tap only when the finger
 * stayed within a threshold. The second test checks that a button with a set width takes its
 * height from the icon plus top and bottom padding.
 */
package rs.lib.ui2;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import rs.lib.event.Event;
import rs.lib.render.ColorRect;
import rs.lib.render.ImageSprite;
import rs.lib.render.IntRect;
import rs.lib.render.MotionEventWrapper;
import rs.lib.render.StageTestSupport;
import rs.lib.render.TextureRegion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class IconLabelButtonTest {

    /**
     * A ColorRect skin that keeps the last setPressed value, so the test can see which state the
     * button passed to it.
     */
    static class PressSkin extends ColorRect implements Pressable {
        boolean pressed;

        @Override
        public void setPressed(boolean value) {
            pressed = value;
        }
    }

    @Test
    public void toggleModeKeepsTheButtonDownUntilTheNextTap() throws Throwable {
        StageTestSupport.onRenderThread((renderer, stage) -> {
            IconLabelButton button = new IconLabelButton();
            PressSkin skin = new PressSkin();
            button.setNormalSkin(skin);
            button.setSize(60, 40);
            button.setMode(IconLabelButton.TOGGLE_MODE);
            final int[] presses = {0};
            button.onPressed.add((Event e) -> presses[0]++);
            final ArrayList<MotionEventWrapper> ups = new ArrayList<>();
            // Collects every up event the stage dispatches, in order, so the first and third
            // gestures' isTap can be checked.
            stage.getEventDispatcher().onMotion.add((Event e) -> {
                if (((MotionEventWrapper) e).isUp()) ups.add((MotionEventWrapper) e);
            });
            stage.addChild(button);
            // One frame lays out and draws the stage before any touch reaches the button.
            StageTestSupport.frame(renderer);

            StageTestSupport.touch(stage, MotionEvent.ACTION_DOWN, 10, 10);
            // The up lands 2 px from the down, within the tap threshold.
            StageTestSupport.touch(stage, MotionEvent.ACTION_UP, 12, 10);
            assertEquals(1, presses[0]);
            // In toggle mode the skin stays pressed after the first tap.
            assertTrue(skin.pressed);
            assertTrue(ups.get(0).isTap());

            StageTestSupport.touch(stage, MotionEvent.ACTION_DOWN, 10, 10);
            StageTestSupport.touch(stage, MotionEvent.ACTION_UP, 10, 10);
            assertEquals(2, presses[0]);
            // The second tap releases it.
            assertFalse(skin.pressed);

            // a push button comes back up; a gesture that moved past the threshold is no tap
            button.setMode(IconLabelButton.PUSH_MODE);
            StageTestSupport.touch(stage, MotionEvent.ACTION_DOWN, 10, 10);
            // A 40 px move takes the gesture past the tap threshold.
            StageTestSupport.touch(stage, MotionEvent.ACTION_MOVE, 50, 10);
            StageTestSupport.touch(stage, MotionEvent.ACTION_UP, 50, 10);
            // The gesture still ends inside the 60 px wide button, so onPressed fires a third
            // time.
            assertEquals(3, presses[0]);
            assertFalse(skin.pressed);
            // Index 2 is the third gesture's up event.
            assertFalse(ups.get(2).isTap());
        });
    }

    @Test
    public void aButtonOfSetWidthIsAsTallAsItsIconAndPadding() throws Throwable {
        StageTestSupport.onRenderThread((renderer, stage) -> {
            // as the header's menu button: a set width, padding above and below, a 24 px icon
            IconLabelButton button = new IconLabelButton();
            button.setPaddingTop(8);
            button.setPaddingBottom(8);
            button.setWidth(48);
            button.setIcon(new ImageSprite(new TextureRegion(StageTestSupport.texture(renderer, 24, 24), new IntRect(0, 0, 24, 24)), true));
            stage.addChild(button);
            // validate() lays the button out now, without waiting for a frame.
            button.validate();
            // Height = top padding 8 + icon 24 + bottom padding 8 = 40.
            assertEquals(40, button.getHeight(), 0.5f);
        });
    }
}
