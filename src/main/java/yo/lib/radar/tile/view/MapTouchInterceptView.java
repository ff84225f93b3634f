/*
 * Lets a parent layout take over a touch gesture that starts on a radar tile, so the tile gets a
 * click instead of the map below it. On a down event, onInterceptTouchEvent asks the
 * MapTouchInterceptionListener whether a tile lies under the point, and if so the gesture goes to
 * this view's own onTouch. onTouch stores the down position, drops the interception on a drag past
 * the touch slop or an unexpected action, and passes the up to the listener. myIsIntercepting and
 * myPreviousPoint carry this state between the two methods within one gesture.
 */
package yo.lib.radar.tile.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import rs.lib.render.Point2;

import yo.lib.radar.utils.Constants;
import yo.lib.radar.utils.Logger;

/**
 * View that intercepts map touches landing on a radar tile
 */
public class MapTouchInterceptView extends FrameLayout implements View.OnTouchListener {

    public final static String LOG_TAG = Constants.LOG_TAG + "::MapTouchInterceptView";

    private MapTouchInterceptionListener myTouchInterceptionListener;
    /**
     * Distance in pixels, taken from ViewConfiguration, that a finger may travel before the
     * gesture counts as a drag.
     */
    private int myScaledTouchSlop;
    private boolean myIsIntercepting;
    private Point2 myPreviousPoint;

    public MapTouchInterceptView(Context context) {
        super(context);
        init();
    }

    public MapTouchInterceptView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MapTouchInterceptView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The view listens to its own touches, so events this layout intercepts reach onTouch
        // below.
        setOnTouchListener(this);
        final ViewConfiguration vc = ViewConfiguration.get(getContext());
        myScaledTouchSlop = vc.getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        Logger.v(LOG_TAG, "onInterceptTouchEvent: ev=%s", ev);
        boolean shouldIntercept = false;

        // Each call first clears the state, so a flag from an earlier gesture never carries over
        // and only a down can set it again.
        resetInterceptionStatus();

        if (myTouchInterceptionListener != null) {
            switch (ev.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    myIsIntercepting = myTouchInterceptionListener.hasInterceptingTile(ev);
                    if (myIsIntercepting) {
                        shouldIntercept = true;

                        Logger.v(LOG_TAG, "onInterceptTouchEvent: myIsIntercepting=%b", myIsIntercepting);
                    }
                    break;
                default:

                    break;
            }
        }
        return shouldIntercept;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Logger.v(LOG_TAG, "onTouch: ev=%s, myIsIntercepting=%b", event, myIsIntercepting);
        // Starts true so the down event is consumed; a view that refuses the down gets no later
        // events of that gesture, and the up could never reach the listener.
        boolean isListened = true;

        if (myIsIntercepting && myTouchInterceptionListener != null) {

            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:

                    // Remembers where the finger landed; the slop check on later moves measures
                    // from this point.
                    myPreviousPoint = new Point2(event.getX(), event.getY());
                    break;

                case MotionEvent.ACTION_MOVE:

                    // A move past the touch slop is a drag, not a tile click: drop the interception.
                    if (myPreviousPoint != null
                            && (Math.abs(event.getX() - myPreviousPoint.x) > myScaledTouchSlop
                            || Math.abs(event.getY() - myPreviousPoint.y) > myScaledTouchSlop)) {
                        resetInterceptionStatus();
                        isListened = false;
                    }
                    break;
                case MotionEvent.ACTION_UP:

                    Logger.v(LOG_TAG, "onTouch: tile click performed");
                    // The listener's answer becomes this view's answer for the up event.
                    isListened = myTouchInterceptionListener.onTouch(event);
                    break;

                default:

                    // Any other action, such as a cancel or a second pointer, ends the
                    // interception without calling the listener.
                    resetInterceptionStatus();
                    isListened = false;
                    break;
            }
        } else {
            isListened = false;
        }
        return isListened;
    }

    private void resetInterceptionStatus() {

        Logger.v(LOG_TAG, "resetInterceptionStatus");
        myIsIntercepting = false;
        myPreviousPoint = null;
    }

    public MapTouchInterceptionListener getMapTouchInterceptionListener() {

        return myTouchInterceptionListener;
    }

    public void setMapTouchInterceptionListener(MapTouchInterceptionListener listener) {

        myTouchInterceptionListener = listener;
    }
}
