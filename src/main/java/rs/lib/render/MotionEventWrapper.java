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
     * These compare the masked action, so pointer-index bits are ignored.
     */
    public boolean isDown() {
        return this.event.getActionMasked() == MotionEvent.ACTION_DOWN || this.event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN;
    }

    public boolean isUp() {
        // A cancel counts as a release.
        return this.event.getActionMasked() == MotionEvent.ACTION_UP || this.event.getActionMasked() == MotionEvent.ACTION_CANCEL || this.event.getActionMasked() == MotionEvent.ACTION_POINTER_UP;
    }

    public boolean isMove() {
        return this.event.getAction() == MotionEvent.ACTION_MOVE;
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
