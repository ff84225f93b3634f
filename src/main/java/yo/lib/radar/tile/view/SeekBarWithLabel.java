/*
 * Seek bar with a floating text label that follows the thumb. The label is a freshly inflated
 * TextView placed in a badge section and shifted sideways to the thumb's spot on the axis. The
 * axis is the seek bar's width minus its start and end padding, and it begins after its start
 * padding and margin. Each progress change rebuilds the label from a supplied list of strings or
 * from the progress number, then passes the change on, in a later message, to an external
 * OnSeekBarChangeListener. Helpers convert between progress values and horizontal positions and
 * widen the seek bar's margins so labels at both ends fit.
 */
package yo.lib.radar.tile.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.MarginLayoutParamsCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;

import yo.lib.R;
import yo.lib.radar.utils.Constants;
import yo.lib.radar.utils.LayoutUtils;
import yo.lib.radar.utils.Logger;

public class SeekBarWithLabel extends LinearLayout implements SeekBar.OnSeekBarChangeListener {

    public final static String LOG_TAG = Constants.LOG_TAG + "::SeekBarWithLabel";
    private ViewGroup myBadgeSection;
    private TextView myLabel;

    private SeekBar mySeekBar;
    private String myLabelText;

    private SeekBar.OnSeekBarChangeListener myExtSeekBarChangeListener;

    /**
     * Read by updateProgress when it creates a label; changing it does not by itself hide the
     * label already shown, and only onStopTrackingTouch applies it to the current label.
     */
    private boolean myIsLabelVisible = true;

    /**
     * Optional text for each progress value, indexed by progress; values past its end fall back to
     * the number.
     */
    private List<String> myProgressLabels;

    public SeekBarWithLabel(Context context) {
        super(context);
        init(context);
    }

    public SeekBarWithLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public SeekBarWithLabel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public SeekBar getSeekBar() {

        return mySeekBar;
    }

    private void init(Context context) {

        setOrientation(LinearLayout.VERTICAL);

        LayoutInflater.from(context).inflate(R.layout.view_seekbar_with_label, this, true);

        myLabel = (TextView) findViewById(R.id.tv_progress);
        mySeekBar = (SeekBar) findViewById(R.id.bar);

        mySeekBar.setOnSeekBarChangeListener(this);

        myBadgeSection = (ViewGroup) findViewById(R.id.badge_section);

        final int thumbIcon = R.drawable.ic_radar_thumb_circle;

        final Drawable bd = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), thumbIcon));
        DrawableCompat.setTint(bd, ContextCompat.getColor(getContext(), R.color.radar_progress_color));
        mySeekBar.setThumb(bd);
    }

    @Override
    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        Logger.v(LOG_TAG, "onProgressChanged: progress=%d, fromUser=%b", progress, fromUser);

        // Positions depend on measured widths, so nothing is updated or forwarded until the seek
        // bar is laid out. The same check applies to the current label, and each update replaces
        // it with a new view that has not yet been laid out.
        if(mySeekBar.getWidth() == 0) return;

        if(myLabel != null && myLabel.getWidth() == 0) return;

        myLabelText = getLabelForProgress(progress);

        updateProgress(progress);

        // The external listener is called on a later pass through the view's message queue, after
        // the label update above, with the values captured by this call.
        post(new Runnable() {
            @Override
            public void run() {

                if (myExtSeekBarChangeListener != null) {
                    myExtSeekBarChangeListener.onProgressChanged(seekBar, progress, fromUser);
                }


            }
        });
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

        // Only labels created from now on start invisible; the label already shown keeps its
        // visibility.
        myIsLabelVisible = false;

        if (myExtSeekBarChangeListener != null) {

            myExtSeekBarChangeListener.onStartTrackingTouch(seekBar);

        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

        myIsLabelVisible = true;

        if (myLabel != null) {
            myLabel.setVisibility(myIsLabelVisible ? VISIBLE : INVISIBLE);
        }

        if (myExtSeekBarChangeListener != null) {

            myExtSeekBarChangeListener.onStopTrackingTouch(seekBar);

        }
    }

    /**
     * Example: a seek bar 600 wide with 24 of start and 24 of end padding gives an axis of 552.
     */
    public int getAxisWidth() {

        return mySeekBar.getWidth() -
                (ViewCompat.getPaddingStart(mySeekBar) + ViewCompat.getPaddingEnd(mySeekBar));
    }

    /**
     * Distance of the axis from the seek bar's outer start: start padding plus start margin when
     * the layout params carry margins, otherwise the padding alone.
     */
    public int getAxisStart() {

        final ViewGroup.LayoutParams lp = mySeekBar.getLayoutParams();
        final int paddingStart = ViewCompat.getPaddingStart(mySeekBar);

        int step = paddingStart;

        if (lp instanceof ViewGroup.MarginLayoutParams) {

            final ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) lp;

            step = paddingStart + MarginLayoutParamsCompat.getMarginStart(marginLayoutParams);
        }

        return step;
    }

    public int getAxisEnd() {

        final ViewGroup.LayoutParams lp = mySeekBar.getLayoutParams();
        final int paddingEnd = ViewCompat.getPaddingEnd(mySeekBar);

        int step = paddingEnd;

        if (lp instanceof ViewGroup.MarginLayoutParams) {

            final ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) lp;

            step = paddingEnd + MarginLayoutParamsCompat.getMarginEnd(marginLayoutParams);
        }

        return step;
    }

    private void updateProgress(int prg) {
        Logger.v(LOG_TAG, "updateProgress: prg=%d, myIsLabelVisible=%b", prg, myIsLabelVisible);

        // Only one label exists at a time: the old one is removed and a new view is inflated on
        // each update.
        myBadgeSection.removeAllViews();
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final TextView tv = (TextView) inflater.inflate(R.layout.view_seekbar_label, this, false);

        // Fraction of the range: progress 3 with max 10 gives 0.3, and on an axis of 500 the
        // offset passed below becomes 150.
        final float step = (float) prg / (float) mySeekBar.getMax();

        final int axisStart = getAxisStart();
        final int axisWidth = getAxisWidth();

        tv.setText(myLabelText);

        // measure(0, 0) uses unspecified specs and gives the text's natural width; half of it, w2,
        // is subtracted so the label is centered on the thumb position.
        tv.measure(0, 0);
        final int w2 = tv.getMeasuredWidth() / 2;

        final float translateX;

        // The ends skip the fraction: 0 uses the axis start alone, and max passes the full axis
        // width.
        if (prg == 0) {

            translateX = LayoutUtils.performRtlDependantAddition(LayoutUtils.isRtl(this), axisStart, -w2);
        } else if (prg == mySeekBar.getMax()) {

            translateX = LayoutUtils.performRtlDependantAddition(LayoutUtils.isRtl(this), axisStart, axisWidth, -w2);
        } else {

            translateX = LayoutUtils.performRtlDependantAddition(LayoutUtils.isRtl(this), axisStart, (int) (step * (float) axisWidth), -w2);
        }

        ViewCompat.setTranslationX(tv, translateX);

        tv.setVisibility(myIsLabelVisible ? VISIBLE : INVISIBLE);

        myBadgeSection.addView(tv);

        // The new label becomes myLabel, so the width check in onProgressChanged and the
        // visibility change in onStopTrackingTouch act on it.
        myLabel = tv;

        invalidate();
    }

    public void onStartTrackingTouch() {

        onStartTrackingTouch(mySeekBar);
    }

    public void onStopTrackingTouch() {

        onStopTrackingTouch(mySeekBar);
    }

    protected void setProgress(String label, int progress) {

        // Sets the text before the seek bar reports the change, though onProgressChanged
        // recomputes it from getLabelForProgress.
        myLabelText = label;
        mySeekBar.setProgress(progress);
    }

    //--------------------------------------------------------- API ------------------------------------------------------------
    public void setMax(int max) {

        mySeekBar.setMax(max);
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {

        myExtSeekBarChangeListener = listener;
    }

    /**
     * The base position comes from getLocationInWindow, so the result is in window coordinates.
     * Only padding is added, because the seek bar's own location already includes its margin. In
     * right-to-left layouts the base moves to the seek bar's right edge.
     */
    public int getProgressPositionOnScreen(int progress) {

        final int[] location = new int[2];
        mySeekBar.getLocationInWindow(location);

        if (LayoutUtils.isRtl(this)) {
            location[0] += mySeekBar.getWidth();
        }

        final float axisWidth = (float)getAxisWidth();
        final int axisStart = ViewCompat.getPaddingStart(mySeekBar);
        final float step = (float) progress / (float) mySeekBar.getMax();
        final float rtlDpStep = axisWidth * step;

        final int progressPosition = LayoutUtils.performRtlDependantAddition(LayoutUtils.isRtl(this), axisStart,
                Math.round(rtlDpStep));

        return location[0] + progressPosition;
    }

    /**
     * Walks every value from 0 to max, finds the first one whose axis position is at or past
     * screenX, and returns whichever of it and the value before lies closer, with ties going to
     * the later value. Example: with neighbouring positions 120 and 220 and screenX 150, the right
     * distance 70 exceeds the left distance 30, so the earlier value is returned. If no position
     * reaches screenX, the result is 0.
     */
    public int getNearestProgress(float screenX) {

        final int axisWidth = getAxisWidth();
        final int axisStart = getAxisStart();

        float lastLp = LayoutUtils.performRtlDependantAddition(LayoutUtils.isRtl(this), axisStart);

        for (int i = 0; i <= mySeekBar.getMax(); i++) {

            final float st = (float) i / (float) mySeekBar.getMax();
            final float rtlDpStep = axisWidth * st;

            final int lp = LayoutUtils.performRtlDependantAddition(LayoutUtils.isRtl(this), axisStart, Math.round(rtlDpStep));

            final int fromStartScreenDp = Math.abs(lp);
            if (fromStartScreenDp >= screenX) {

                // The first and last values are returned directly; at 0 there is no earlier step
                // to compare against.
                if (i == mySeekBar.getMax() || i == 0) {

                    return i;
                }

                final float rightAxisDelta = fromStartScreenDp - screenX;
                final float leftAxisDelta = Math.abs(screenX - Math.abs(lastLp));

                if (rightAxisDelta > leftAxisDelta) {

                    return i - 1;
                }

                return i;
            }

            lastLp = lp;
        }

        return 0;
    }

    //--------------------------------------------------------------- Public Progress API -----------------------------------------------

    public void setProgress(int progress) {

        // SeekBar does not report a progress equal to the current one, so in that case the label
        // is rebuilt here directly, which lets new text for the same value show.
        Logger.v(LOG_TAG, "setProgress: progress=%d", progress);
        final String label = getLabelForProgress(progress);

        final int prevProgress = mySeekBar.getProgress();

        setProgress(label, progress);

        if (prevProgress == progress) {

            updateProgress(progress);
        }
    }

    private String getLabelForProgress(final int progress) {

        // Example: with three labels, progress 1 shows the second string and progress 5 shows "5".
        if (myProgressLabels != null && progress < myProgressLabels.size()) {
            return myProgressLabels.get(progress);
        } else {
            return Integer.toString(progress);
        }
    }

    public void setProgressLabels(final List<String> labels) {

        myProgressLabels = labels;
        // Only asks for a redraw; the visible label text changes at the next progress update.
        invalidate();
    }

    /**
     * Sets the seek bar's horizontal margins so that padding plus margin equals half the widest
     * label, giving a label centered at either axis end room for its half. Example: a widest label
     * of 80 with start padding 16 gives a start margin of 24, so the axis begins 40 in. Nothing
     * changes for a null or empty list, or when the layout params carry no margins.
     */
    public void adjustedPaddings(List<String> labels) {

        Logger.v(LOG_TAG, "adjustedPaddings");

        if (labels == null || labels.isEmpty()) {

            return;
        }

        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // This label view is only used for measuring each string and is never added to the layout.
        final TextView tv = (TextView) inflater.inflate(R.layout.view_seekbar_label, this, false);

        int maxW = 0;
        for (int i = 0; i < labels.size(); i++) {

            tv.setText(labels.get(i));

            tv.measure(0, 0);
            int w = tv.getMeasuredWidth();
            maxW = Math.max(maxW, w);
        }

        final int w2 = maxW / 2;

        final ViewGroup.LayoutParams lp = mySeekBar.getLayoutParams();

        if (lp instanceof ViewGroup.MarginLayoutParams) {
            final ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) lp;

            final int norm = ViewCompat.getPaddingStart(mySeekBar);
            final int normEnd = ViewCompat.getPaddingEnd(mySeekBar);

            MarginLayoutParamsCompat.setMarginStart(marginLayoutParams, w2 - norm);
            MarginLayoutParamsCompat.setMarginEnd(marginLayoutParams, w2 - normEnd);

            mySeekBar.setLayoutParams(marginLayoutParams);
        }

        postInvalidate();
    }
}
