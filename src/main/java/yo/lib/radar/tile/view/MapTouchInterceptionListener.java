package yo.lib.radar.tile.view;

import android.view.MotionEvent;

/**
 * Used to intercept a tile under a coordinate
 *
 */
public interface MapTouchInterceptionListener {
    /**
     * Checks whether an intercepting tile lies under the event's coordinates
     */
    boolean hasInterceptingTile(MotionEvent ev);

    /**
     * Handles MotionEvents of MapTouchInterceptView.
     */
    boolean onTouch(MotionEvent event);
}
