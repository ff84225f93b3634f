/*
 * Animates the rotation of a button's icon on each ticker tick, repeating a 3-second cycle: a
 * short wobble in most cycles and a full turn in every tenth. `start` subscribes to the
 * added-to-stage event and to the ticker; `stop` unsubscribes from the ticker and resets the
 * rotation to 0. The added-to-stage handler centres the pivot so that the rotation turns around
 * the middle of the icon. Time accumulates only while the icon is on stage.
 */
package yo.app.view.hud2;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.render.IntRect;
import rs.lib.time.Ticker;
import rs.lib.ui2.IconLabelButton;

public class SpinningIcon {
    private EventListener addedListener = new EventListener() {

        @Override
        public void onEvent(Event e) {
            // Removes itself so the pivot is centred once per `start`. `validate` runs first so
            // that the width and height are current.
            icon.getOnAddedToStage().remove(this);
            icon.validate();
            icon.setPivotX(icon.getWidth() / 2);
            icon.setPivotY(icon.getHeight() / 2);
        }
    };
    private EventListener tickListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            // No time accumulates off stage, so the cycle resumes where it left off.
            if(icon.stage == null) return;
            elapsedMs += ticker.deltaTime;

        /*
        Within each 3-second cycle, wobble by up to 15 degrees during the first fifth;
        every 10th cycle, do a full rotation instead.
         */
            final float cycleDurationMs = 3000;
            // Elapsed 27300 ms gives phase 300/3000 = 0.1 and cycle index 9, so a full turn at its
            // halfway point (180°). Elapsed 4500 ms gives phase 0.5, which is past the lap, so the
            // rotation is 0.
            float phase = (elapsedMs % (long) cycleDurationMs) / cycleDurationMs;
            long cycleIndex = (long)(elapsedMs / cycleDurationMs);

            final float lap = 0.2f;
            float rotation;
            if (phase  <= lap) {
                if (cycleIndex%10 == 9) {
                    float portion = phase / lap;
                    rotation = (float)(portion * 1 * 360 * Math.PI / 180);
                } else {
                    // The sine argument runs from 0 to 20 radians over the lap, about three swings
                    // of ±15°, in radians.
                    rotation = (float)(Math.sin((phase / lap) * 20) * 15 * Math.PI / 180);
                }

                icon.setRotation(rotation);
            } else {
                icon.setRotation(0);
            }
        }
    };

    private IconLabelButton icon;
    private Ticker ticker;
    private long elapsedMs = 0;
    private IntRect pendingTween = null;

    public SpinningIcon(Ticker ticker, IconLabelButton icon) {
        this.icon = icon;
        this.ticker = ticker;
    }

    public void start() {
        icon.getOnAddedToStage().add(addedListener);
        ticker.tickSignal.add(tickListener);
    }

    public void stop() {
        // `elapsedMs` is not reset, so a restart continues the existing cycle count.
        ticker.tickSignal.remove(tickListener);
        icon.setRotation(0);
    }
}
