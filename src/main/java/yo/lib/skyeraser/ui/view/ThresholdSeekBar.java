/*
 * Horizontal row that pairs a 0–100 seek bar with a text view showing its current value, tinted
 * with the bottom-bar icon colour. The internal change listener updates the text on every progress
 * change. It passes the value to the ThresholdChangeListener only when the user moved the thumb.
 */
package yo.lib.skyeraser.ui.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import yo.lib.R;

@SuppressWarnings("all")
public class ThresholdSeekBar extends LinearLayout{
    private SeekBar seekBar;
    private ThresholdChangeListener changeListener;

    public ThresholdSeekBar(Context context) {
        super(context);
        init();
    }

    public ThresholdSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ThresholdSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        LayoutInflater.from(getContext()).inflate(R.layout.magic_wand_theshold_seekbar, this, true);
        seekBar = (SeekBar)findViewById(R.id.seek_bar);
        // One colour tints the indeterminate drawable, the progress drawable and the thumb. The
        // thumb is wrapped first so the tint can be applied through DrawableCompat.
        int color = ContextCompat.getColor(getContext(), R.color.sky_eraser_bottom_bar_icon_tint);
        seekBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        seekBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);

        Drawable thumb = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), R.drawable.ic_threshold_thumb_circle));
        DrawableCompat.setTint(thumb, ContextCompat.getColor(getContext(), R.color.sky_eraser_bottom_bar_icon_tint));
        seekBar.setThumb(thumb);

        seekBar.setMax(100);
        seekBar.setIndeterminate(false);

        final TextView valueView = (TextView)findViewById(R.id.seek_bar_value);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                valueView.setText(Integer.toString(i));
                // Programmatic changes, such as setValue, still refresh the text but do not notify
                // the listener, so a value set from code is not echoed back to it.
                if(b && changeListener != null){
                    changeListener.onThresholdChanged(i);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    public void setThresholdChangeListener(ThresholdChangeListener listener){
        changeListener = listener;
    }

    /**
     * SeekBar clamps values outside 0–100. Setting the value it already has fires no change
     * callback, so the text is left as it is.
     */
    public void setValue(int value){
        seekBar.setProgress(value);
    }

    public interface ThresholdChangeListener{
        void onThresholdChanged(int value);
    }
}
