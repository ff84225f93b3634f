/*
 * Shows a notification panel as a vertical LinearLayout that inflates its content layout into
 * itself. It builds two backgrounds from one frame drawable: a grey one, shown by default and
 * restored by putDown, and one with a fixed tint that liftUp switches to. It intercepts every
 * touch event, so the inflated children never get touches, and its own touch listener leaves each
 * event unconsumed.
 */
package yo.lib.skyeraser.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import yo.lib.R;

public class TransientNotification extends LinearLayout implements View.OnTouchListener {
    private Drawable greyBackground;
    private Drawable tintedBackground;

    public TransientNotification(Context context) {
        super(context);
        initView();
    }

    public TransientNotification(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public TransientNotification(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        setOrientation(VERTICAL);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.transient_notification, this, true);
        setOnTouchListener(this);
        Drawable base = ContextCompat.getDrawable(getContext(), R.drawable.toast_frame_no_color);
        // Each background comes from its own mutated copy of the constant state, so tinting one
        // leaves the other and the shared resource drawable unchanged.
        greyBackground = DrawableCompat.wrap(base.getConstantState().newDrawable().mutate());
        DrawableCompat.setTint(greyBackground, ContextCompat.getColor(getContext(), R.color.transient_notification_grey_color));
        tintedBackground = DrawableCompat.wrap(base.getConstantState().newDrawable().mutate());
        // A fixed packed color int, not a color resource, tints the lifted state.
        DrawableCompat.setTint(tintedBackground, -11662316);
        ViewCompat.setBackground(this, greyBackground);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true routes every gesture to this view's own handling, so child views receive
        // none.
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false reports the touch as unconsumed and leaves it to the view's default
        // handling.
        return false;
    }

    public void liftUp() {
        ViewCompat.setBackground(this, tintedBackground);
    }

    public void putDown() {
        ViewCompat.setBackground(this, greyBackground);
    }
}
