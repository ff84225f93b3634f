/*
 * Drives rs.lib.animation2 tweens and the older rs.lib.animation PropertyTween against Target,
 * whose getter and setter pairs are named after the animated properties "y", "color" and
 * "localTimeMs". runFor moves time forward in two ways at once: it idles the Robolectric main
 * looper in 16 ms steps and lets real time pass. An animation therefore advances whichever clock
 * it reads. The tests then check end values, the order of listener calls, and where a cancelled
 * tween leaves its value.
 */
package rs.lib.animation2;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import rs.lib.animation.PropertyTween;
import rs.lib.animation.TweenListenerAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PropertyAnimatorTest {
    /** A display-like target with the accessors that the animators drive */
    public static class Target {
        /**
         * The start values matter to the checks: y is 10, so the tween to 50 must rise.
         * localTimeMs starts at 1000, the lower bound of the check after cancel.
         */
        private float y = 10;
        private int color = 0x000000;
        private long localTimeMs = 1000;
        /**
         * Every value the tween sets lands here, so the test can count the steps and check their
         * order.
         */
        public final List<Float> ys = new ArrayList<>();

        public float getY() { return y; }
        public void setY(float value) { y = value; ys.add(value); }
        public int getColor() { return color; }
        public void setColor(int value) { color = value; }
        public long getLocalTimeMs() { return localTimeMs; }
        public void setLocalTimeMs(long value) { localTimeMs = value; }
    }

    private static void runFor(long ms) {
        // The loop ends by wall clock, so runFor(300) lasts about 300 ms of real time, however far
        // the looper's own clock has moved.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // One pass moves the main looper about one display frame and then sleeps 4 ms of real
            // time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            try {
                Thread.sleep(4);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Test
    public void tweensRunFromTheCurrentValueToTheTargetAndTellTheirListeners() {
        Target target = new Target();
        final List<String> events = new ArrayList<>();
        Tween tween = Tween.ofFloat(target, "y");
        tween.setDuration(100);
        tween.addListener(new ListenerAdapter() {
            @Override
            public void onAnimationStart(Animator2 animation) { events.add("start"); }

            @Override
            public void onAnimationEnd(Animator2 animation) { events.add("end"); }
        });
        // Only the end value is given; the start comes from the target's current y of 10.
        tween.setValues(50);
        tween.start();
        assertTrue(tween.isRunning());
        // Three times the 100 ms duration, leaving room for the last frame and the end callback.
        runFor(300);

        assertFalse(tween.isRunning());
        assertEquals(50, target.getY(), 0);
        // More than two values shows that frames in between were set, not just a jump to 50.
        assertTrue(target.ys.size() > 2);
        // From 10 up to 50 no set value may fall below the one before it.
        for (int i = 1; i < target.ys.size(); i++) assertTrue(target.ys.get(i) >= target.ys.get(i - 1));
        assertEquals("[start, end]", events.toString());
    }

    @Test
    public void colorsGoThroughTheirEvaluatorAndCancelStopsWhereTheValueStands() {
        Target target = new Target();
        // A single end value of 0xFFFFFF, blended through ColorEvaluator; after 200 ms, four times
        // the duration, the colour must be exactly white.
        Tween color = Tween.create(target, "color", new ColorEvaluator(), 0xFFFFFF);
        color.setDuration(50);
        color.start();
        runFor(200);
        assertEquals(0xFFFFFF, target.getColor());

        PropertyTween time = PropertyTween.create(target, "localTimeMs");
        final List<String> events = new ArrayList<>();
        time.addListener(new TweenListenerAdapter() {
            @Override
            public void onCancel(rs.lib.animation.Tween value) { events.add("cancel"); }

            @Override
            public void onEnd(rs.lib.animation.Tween value) { events.add("end"); }
        });
        // A 10 s tween from 1000 toward 1000000; cancelling after about 50 ms must leave the value
        // strictly between the two, so it has moved but not jumped to the end.
        time.setLongValues(1000000);
        time.setDuration(10000);
        time.start();
        runFor(50);
        time.cancel();
        assertTrue(target.getLocalTimeMs() > 1000 && target.getLocalTimeMs() < 1000000);
        // Cancel is expected to call onCancel and then onEnd as well.
        assertEquals("[cancel, end]", events.toString());
    }
}
