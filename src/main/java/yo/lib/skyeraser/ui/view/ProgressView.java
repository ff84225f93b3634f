/*
 * Busy overlay that inflates a progress layout, paints a translucent grey background and consumes
 * every touch, so the views underneath cannot be used while it is shown.
 */
package yo.lib.skyeraser.ui.view;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import yo.lib.R;

public class ProgressView extends FrameLayout implements View.OnTouchListener {

    private TextView messageView;

    public ProgressView(@NonNull Context context) {
        super(context);
        init();
    }

    public ProgressView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProgressView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext())
                .inflate(R.layout.view_progress, this, true);
        setOnTouchListener(this);
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.radar_grey_transparent));
        messageView = (TextView) findViewById(R.id.progress_text);
    }

    /**
     * Intercepting every event keeps touches away from the inflated children, and onTouchEvent
     * then consumes them. Both this handler and the touch listener return true, so no event falls
     * through to views behind the overlay.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }

    /**
     * Replaces the message in the inflated progress_text view.
     */
    public void setText(String message) {
        messageView.setText(message);
    }
}
