/*
 * Carries an Android KeyEvent through the event system as an "RsKeyEvent" event, with a timestamp
 * and a consumed flag that handlers can set.
 */
package rs.lib.render;

import android.view.KeyEvent;

import rs.lib.event.Event;

public class KeyEventWrapper extends Event {
    private final KeyEvent keyEvent;
    public boolean consumed = false;
    public long timestamp;

    public KeyEventWrapper(KeyEvent keyEvent, long timestamp) {
        super("RsKeyEvent");
        this.keyEvent = keyEvent;
        this.timestamp = timestamp;
    }

    public KeyEvent getKeyEvent() {
        return this.keyEvent;
    }
}
