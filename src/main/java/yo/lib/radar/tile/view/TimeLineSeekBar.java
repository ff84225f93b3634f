/*
 * Wraps a SeekBarWithLabel in a vertical layout with a row of clickable time labels placed under
 * its axis, and passes seek-bar events on to a single TimeProgressChangeListener. setLabels gives
 * the seek bar every label, then posts the placement of the time labels so that the axis start and
 * width are read later, on the UI thread. Taps on a label, and motion events handed to
 * changeProgress, are turned into an x offset along the axis. That offset is snapped with
 * getNearestProgress, applied to the seek bar and reported as a user change. Every constructor
 * calls init first, because all fields come from the inflated layout.
 */
package yo.lib.radar.tile.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import yo.lib.R;
import yo.lib.radar.utils.Constants;
import yo.lib.radar.utils.LayoutUtils;
import yo.lib.radar.utils.Logger;

public class TimeLineSeekBar extends LinearLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    public static final String LOG_TAG = Constants.LOG_TAG + "::TimeLineSeekBar";

    private ViewGroup myTimeLine;

    private SeekBarWithLabel mySeekBar;

    private TimeProgressChangeListener myProgressChangeListener;

    private List<String> myLabels;

    private static final int DEFAULT_TIME_LINE_SIZE = 5;

    public TimeLineSeekBar(Context context) {
        super(context);
        init(context);
    }

    public TimeLineSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public TimeLineSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public SeekBarWithLabel getSeekBar() {
        return mySeekBar;
    }

    /**
     * Inflates with attachToRoot true, so the seek bar and the time line become children of this
     * view and can be found by id. The casts require seek_bar to be a SeekBarWithLabel and
     * time_line a ViewGroup.
     */
    private void init(Context context) {
        setOrientation(VERTICAL);

        final LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_time_line_seekbar, this, true);

        mySeekBar = (SeekBarWithLabel) findViewById(R.id.seek_bar);
        mySeekBar.setOnSeekBarChangeListener(this);

        myTimeLine = (ViewGroup) findViewById(R.id.time_line);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        Logger.v(LOG_TAG, "onProgressChanged: progress=%d, fromUser=%b", progress, fromUser);

        // The listener is optional, so every forward is guarded by a null check.
        if (myProgressChangeListener != null)
            myProgressChangeListener.onProgressChanged(seekBar, progress, fromUser);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        Logger.v(LOG_TAG, "onStartTrackingTouch: progress=%d", seekBar.getProgress());

        if (myProgressChangeListener != null) myProgressChangeListener.onStartTackingTouch(seekBar);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        Logger.v(LOG_TAG, "onStopTrackingTouch: progress=%d", seekBar.getProgress());

        if (myProgressChangeListener != null) myProgressChangeListener.onStopTrackingTouch(seekBar);
    }

    /**
     * These forward only to the seek bar and do not call myProgressChangeListener themselves,
     * unlike the SeekBar callbacks above.
     */
    public void onStartTrackingTouch() {
        mySeekBar.onStartTrackingTouch();
    }

    public void onStopTrackingTouch() {
        mySeekBar.onStopTrackingTouch();
    }

    /**
     * Placement is posted, so it runs on the UI thread after work already queued, such as the
     * padding change made just before in setLabels.
     */
    private void setTimeLine(List<String> labels) {
        myLabels = labels;

        post(new Runnable() {
            @Override
            public void run() {
                initTimeLine();
            }
        });
    }

    private void initTimeLine() {
        // Clears labels from a previous call, so repeated setLabels calls do not stack rows.
        myTimeLine.removeAllViews();

        final LayoutInflater inflater = LayoutInflater.from(getContext());

        int axisStart = mySeekBar.getAxisStart();
        int axisWidth = mySeekBar.getAxisWidth();

        // Spacing between neighbouring labels, which needs at least two labels because size()-1 is
        // the divisor. The division is integer division: axisWidth 403 with 5 labels gives 100, so
        // the middle labels sit slightly before exact quarters, while the last label uses
        // axisWidth directly to reach the end.
        int offset = axisWidth / (myLabels.size() - 1);

        for (int i = 0; i < myLabels.size(); i++) {
            final String label = myLabels.get(i);
            TextView view = (TextView) inflater.inflate(R.layout.view_time_line_item, this, false);
            view.setText(label);
            // measure(0, 0) uses UNSPECIFIED specs, which gives the text's natural width before
            // layout so that the label can be centred on its axis point.
            view.measure(0, 0);

            int centerOffset = view.getMeasuredWidth() / 2;

            // The index is read back in onClick, but only for logging.
            view.setTag(i);
            view.setOnClickListener(this);

            float translationX;

            // The first label anchors at axisStart, the last at axisStart plus axisWidth, and the
            // others at axisStart plus i*offset, each shifted back by half the label width. The
            // RTL flag is passed so that LayoutUtils decides how the terms combine.
            if (i == 0) { // first
                translationX = LayoutUtils.performRtlDependantAddition(LayoutUtils.isRtl(this), axisStart, - centerOffset);
            } else if (i == myLabels.size() - 1) { // last
                translationX = LayoutUtils.performRtlDependantAddition(LayoutUtils.isRtl(this), axisStart, axisWidth, - centerOffset);
            } else {
                translationX = LayoutUtils.performRtlDependantAddition(LayoutUtils.isRtl(this), axisStart, i * offset, - centerOffset);
            }

            ViewCompat.setTranslationX(view, translationX);

            myTimeLine.addView(view);
        }
    }

    /**
     * Posting to the seek bar defers the change until after work already queued on the UI thread.
     */
    public void setProgress(final int progress) {
        mySeekBar.post(new Runnable() {
            @Override
            public void run() {
                mySeekBar.setProgress(progress);
            }
        });
    }

    @Override
    public void onClick(View view) {
        if (view instanceof TextView) {
            Integer pos = (Integer) view.getTag();
            // getX includes the translation set in initTimeLine, so x plus half the width is the
            // label centre, which is the axis point the label was placed on.
            int x = (int) ViewCompat.getX(view);

            int relativeX = x + view.getWidth() / 2;

            int progress = mySeekBar.getNearestProgress(relativeX);

            Logger.v(LOG_TAG, "onClick: picked progress %d for timeline position %d", progress, pos.intValue());

            mySeekBar.setProgress(progress);

            // A tap is reported as a user change followed by onStopTrackingTouch, so the listener
            // treats it like a finished drag.
            if (myProgressChangeListener != null) {
                myProgressChangeListener.onProgressChanged(mySeekBar.getSeekBar(), progress, true);
                myProgressChangeListener.onStopTrackingTouch(mySeekBar.getSeekBar());
            }
        }
    }

    /**
     * Maps a raw screen x onto the axis. A touch before the seek bar's left edge plus its padding
     * clamps to one end, and a touch past its left edge plus axisWidth clamps to the other; the
     * ends swap in RTL. Inside that range, LTR measures from the left edge: at screen x 100, a
     * touch at 250 gives 150. RTL measures from the right edge: a left edge of 100 with width 500
     * and a touch at 450 gives -150, which Math.abs turns into 150.
     */
    public void changeProgress(MotionEvent event) {
        int[] location = new int[2];
        mySeekBar.getSeekBar().getLocationOnScreen(location);

        int paddingLeft = mySeekBar.getSeekBar().getPaddingLeft();

        int relativeX;
        if (event.getRawX() <= paddingLeft + location[0]) {
            if(LayoutUtils.isRtl(this)) {
                relativeX = mySeekBar.getAxisWidth();
            } else {
                relativeX = 0;
            }
        } else if (event.getRawX() >= location[0] + mySeekBar.getAxisWidth()) {
            if(LayoutUtils.isRtl(this)) {
                relativeX = 0;
            } else {
                relativeX = mySeekBar.getAxisWidth();
            }
        } else {
            if(LayoutUtils.isRtl(this)) {
                relativeX = location[0] + mySeekBar.getSeekBar().getWidth();
            } else {
                relativeX = location[0];
            }
            relativeX = Math.round(event.getRawX()) - relativeX;
        }

        int progress = mySeekBar.getNearestProgress(Math.abs(relativeX));

        Logger.v(LOG_TAG, "changeProgress: picked progress %d for relativeX %d", progress, relativeX);

        mySeekBar.setProgress(progress);

        // Unlike onClick, no onStopTrackingTouch is sent, so the caller drives the tracking state.
        if (myProgressChangeListener != null) {
            myProgressChangeListener.onProgressChanged(mySeekBar.getSeekBar(), progress, true);
        }
    }

    public void setMax(int max) {
        mySeekBar.setMax(max);
    }

    public void setProgressChangeListener(TimeProgressChangeListener progressChangeListener) {
        myProgressChangeListener = progressChangeListener;
    }

    public void setLabels(List<String> timeLabels, List<String> progressLabels) {
        // Both lists are combined so that adjustedPaddings sees every label, and that call comes
        // before setTimeLine posts the placement.
        List<String> labels = new ArrayList<>(timeLabels.size() + progressLabels.size());
        labels.addAll(timeLabels);
        labels.addAll(progressLabels);

        mySeekBar.adjustedPaddings(labels);

        setTimeLine(timeLabels);

        mySeekBar.setProgressLabels(progressLabels);
    }

    public interface TimeProgressChangeListener {
        void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser);
        void onStartTackingTouch(SeekBar seekBar);
        void onStopTrackingTouch(SeekBar seekBar);
    }
}
