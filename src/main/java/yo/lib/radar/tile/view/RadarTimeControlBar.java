/*
 * Horizontal control bar that holds a play/pause button and a TimeLineSeekBar inflated from a
 * layout. The button's tag stores the action it currently offers. A click reports that action to
 * the RadarControlActionListener and then flips the button to the other action. Touches that land
 * in the area around the inner SeekBar, rather than on its track, are intercepted on down and
 * turned into tracking calls on the TimeLineSeekBar, so the whole section works as a larger drag
 * target. onInterceptTouchEvent sets myIsIntercepting, and onTouch, registered on this view
 * itself, clears it on the up.
 */
package yo.lib.radar.tile.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import yo.lib.R;
import yo.lib.radar.utils.Constants;
import yo.lib.radar.utils.Logger;

/**
 * View to manage radar
 *
 */
public class RadarTimeControlBar extends LinearLayout implements View.OnClickListener, View.OnTouchListener {

    public final static String LOG_TAG = Constants.LOG_TAG + "::RadarTimeControlBar";

    /**
     * Its tag holds the RadarControlActionListener code of the action the button now offers; init
     * sets it to ACTION_PLAY before any click can arrive.
     */
    private AppCompatImageButton myActionButton;

    private RadarControlActionListener myActionListener;

    private TimeLineSeekBar mySeekBar;

    private ViewGroup mySeekBarSection;

    /**
     * True from an intercepted down until the up that ends that gesture.
     */
    private boolean myIsIntercepting = false;

    public RadarTimeControlBar(Context context) {
        super(context);
    }

    public RadarTimeControlBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public RadarTimeControlBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public TimeLineSeekBar getSeekBar() {

        return mySeekBar;
    }

    private void init() {

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);

        LayoutInflater.from(getContext()).inflate(R.layout.view_radar_time_control_bar, this, true);

        myActionButton = (AppCompatImageButton) findViewById(R.id.btn_action);
        myActionButton.setOnClickListener(this);
        myActionButton.setTag(RadarControlActionListener.ACTION_PLAY);

        switchActionButtonBackground(R.drawable.ic_play_circle_outline_white_v);

        mySeekBar = (TimeLineSeekBar) findViewById(R.id.sb_current_time);

        mySeekBarSection = (ViewGroup) findViewById(R.id.seek_bar_section);

        setOnTouchListener(this);
    }

    private void switchActionButtonBackground(@DrawableRes int resId) {

        myActionButton.setImageResource(resId);
    }

    public void setControlActionListener(RadarControlActionListener actionListener) {

        myActionListener = actionListener;

    }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.btn_action) {

            handleAction(getControlActon(view));
        }
    }

    /**
     * The listener gets the action that was offered, and then the button switches to the other
     * one: a click while the tag is ACTION_PLAY reports ACTION_PLAY and leaves the pause icon with
     * tag ACTION_PAUSE.
     */
    private void handleAction(@RadarControlActionListener.ControllAction int actionCode) {

        if (myActionListener != null) {

            myActionListener.onControlAction(actionCode);
        }

        switch (actionCode) {

            case RadarControlActionListener.ACTION_PLAY:

                setActionState(RadarControlActionListener.ACTION_PAUSE);

                break;
            case RadarControlActionListener.ACTION_PAUSE:

                setActionState(RadarControlActionListener.ACTION_PLAY);

                break;
        }
    }

    /**
     * Tests, in raw screen coordinates, whether a touch lies around the inner SeekBar but off its
     * track: above or below it within the axis's horizontal span, or left or right of the axis
     * within the vertical span of mySeekBarSection.
     */
    private boolean isBelongsSeekBarAdditionalSection(MotionEvent ev) {

        boolean result = true;

        final SeekBar seekBar = mySeekBar.getSeekBar().getSeekBar();
        final int[] rootLocation = new int[2];
        getLocationOnScreen(rootLocation);

        final int[] sbLocation = new int[2];
        seekBar.getLocationOnScreen(sbLocation);

        // Screen position where the track's content starts; adding padding puts it where the
        // thumb's travel begins.
        final float sbStartX = sbLocation[0] + seekBar.getPaddingLeft();
        final float sbStartY = sbLocation[1] + seekBar.getPaddingTop();

        // Example: with this bar's top at screen y 1000 and the seek bar content starting at 1040,
        // a touch at raw y 1020 whose x lies on the axis counts as above the bar.
        final boolean isTop = ev.getRawY() < sbStartY && ev.getRawY() > rootLocation[1];
        // Uses raw getRawX against the screen-based start, like the other sides.
        final boolean xPosition = ev.getRawX() > sbStartX && ev.getRawX() < sbStartX + mySeekBar.getSeekBar().getAxisWidth();

        // The lower band runs from the seek bar's bottom edge down to its content start plus this
        // bar's full height.
        final boolean isBottom = ev.getRawY() > sbStartY + seekBar.getHeight() && ev.getRawY() < sbStartY + getHeight();

        final int[] mainLocation = new int[2];
        mySeekBarSection.getLocationOnScreen(mainLocation);

        // The side strips run from the edges of mySeekBarSection to the axis ends.
        final boolean isRtlLeft = ev.getRawX() <= sbStartX && ev.getRawX() >= mainLocation[0];
        final boolean isRtlRight = ev.getRawX() >= sbStartX + mySeekBar.getSeekBar().getAxisWidth() && ev.getRawX() <= mainLocation[0] + mySeekBarSection.getWidth();
        final boolean isRtlYPosition = ev.getRawY() >= mainLocation[1] && ev.getRawY() <= mainLocation[1] + mySeekBarSection.getHeight();

        if ((isTop && xPosition) || (isBottom && xPosition) || (isRtlLeft && isRtlYPosition) || (isRtlRight && isRtlYPosition)) {

            result = true;
        } else {

            result = false;
        }

        return result;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // A down inside the extra area breaks out with true and takes the gesture; a down anywhere
        // else falls through to the default branch and is left to the children.
        boolean result = true;

        switch (ev.getAction()) {

            // After a down is intercepted, the framework no longer calls this method for the rest
            // of that gesture, so the up and default branches only see gestures that the children
            // handle.
            case MotionEvent.ACTION_UP:

                myIsIntercepting = false;
                result = false;
                break;

            case MotionEvent.ACTION_DOWN:

                if (isBelongsSeekBarAdditionalSection(ev)) {

                    Logger.v(LOG_TAG, "onInterceptTouchEvent: intercepting action=%d", ev.getAction());

                    myIsIntercepting = true;

                    break;
                }

            default:
                myIsIntercepting = false;
                result = false;

        }

        return result;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        boolean result = false;

        // Down starts tracking and moves the progress to the touch, move keeps following the
        // finger, and up stops tracking; all three return true at once.
        if (myIsIntercepting) {

            if (isBelongsSeekBarAdditionalSection(motionEvent)) {

                Logger.v(LOG_TAG, "onTouch: action=%d", motionEvent.getAction());

                switch (motionEvent.getAction()) {

                    case MotionEvent.ACTION_DOWN:

                        mySeekBar.onStartTrackingTouch();

                        mySeekBar.changeProgress(motionEvent);

                        return true;

                    case MotionEvent.ACTION_MOVE:

                        mySeekBar.changeProgress(motionEvent);

                        return true;

                    case MotionEvent.ACTION_UP:

                        myIsIntercepting = false;
                        mySeekBar.onStopTrackingTouch();

                        return true;

                }
            }

            // An up outside the area still stops tracking, so each start of tracking gets its stop
            // even when the finger ends on the track itself.
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {

                myIsIntercepting = false;
                mySeekBar.onStopTrackingTouch();
            }
        }

        // Stays false for every event not handled by the switch above.
        return result;
    }


    /**
     * Unboxes the Integer tag that init or setActionState put on the button.
     */
    private int getControlActon(View view) {

        return (Integer)view.getTag();
    }

    /**
     * Only the two known codes change the button; any other value returns without touching its tag
     * or icon.
     */
    public void setActionState(@RadarControlActionListener.ControllAction int actionCode) {

        int tag;
        int iconRes;

        switch (actionCode) {

            case RadarControlActionListener.ACTION_PLAY:

                tag = RadarControlActionListener.ACTION_PLAY;
                iconRes = R.drawable.ic_play_circle_outline_white_v;

                break;
            case RadarControlActionListener.ACTION_PAUSE:

                tag = RadarControlActionListener.ACTION_PAUSE;
                iconRes = R.drawable.ic_pause_circle_outline_white_v;

                break;

            default:

                return;
        }

        myActionButton.setTag(tag);
        switchActionButtonBackground(iconRes);
    }
}
