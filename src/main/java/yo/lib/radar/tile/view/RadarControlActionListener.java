package yo.lib.radar.tile.view;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Intercepts radar control action events
 *
 */
public interface RadarControlActionListener {

    /**
     * Values double as the action button's tag in RadarTimeControlBar, so they must stay distinct
     * ints.
     */
    int ACTION_PLAY = 0;
    int ACTION_PAUSE = 1;

    /**
     * Source-only retention: the check runs in lint and is not enforced at runtime.
     */
    @IntDef({ACTION_PLAY, ACTION_PAUSE})
    @Retention(RetentionPolicy.SOURCE)
    @interface ControllAction {
    }

    /**
     * @param controllAction is a code of action that was done on radar timeline bar
     */
    void onControlAction(@ControllAction int controllAction);
}
