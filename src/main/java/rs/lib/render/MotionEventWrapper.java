package rs.lib.render;

import android.view.MotionEvent;

import rs.lib.event.Event;

/**
 * A touch event sent as an event object, with consumed and handled flags and a hit target that
 * handlers may set.
 */
public class MotionEventWrapper extends Event {
    private final MotionEvent event;

    public boolean consumed = false;
    public boolean handled = false;
    public long timestamp;
    public DisplayObjectContainer hitTarget;
    /** Set by the stage's TouchDispatcher on an up that ends a gesture which was no drag. */
    boolean tap = false;

    public MotionEventWrapper(MotionEvent motionEvent, long timestamp) {
        super("RsEvent");
        this.event = motionEvent;
        this.timestamp = timestamp;
    }

    public MotionEvent getMotionEvent() {
        return this.event;
    }

    public int getAction() {
        return this.event.getAction();
    }

    /**
     * 0 and 5 are ACTION_DOWN and ACTION_POINTER_DOWN. These compare the masked action, so
     * pointer-index bits are ignored.
     */
    public boolean isDown() {
        return this.event.getActionMasked() == 0 || this.event.getActionMasked() == 5;
    }

    public boolean isUp() {
        // 1, 3 and 6 are UP, CANCEL and POINTER_UP, so a cancel counts as a release.
        return this.event.getActionMasked() == 1 || this.event.getActionMasked() == 3 || this.event.getActionMasked() == 6;
    }

    public boolean isMove() {
        return this.event.getAction() == 2;
    }

    /**
     * An ACTION_UP whose pointer never moved more than Constants2.dragThreshold from its down, as
     * TapDetector tells a tap from a drag.
     */
    public boolean isTap() {
        return tap;
    }

    public float getX() {
        return this.event.getX();
    }

    public float getY() {
        return this.event.getY();
    }
}
