/*
 * Text view for a location search result that scales and fades through a focus animator when its
 * selection changes.
 */
package yo.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class LocationSearchResultTextView extends TextView {
    private final FocusAlphaAnimator alphaAnimator = new FocusAlphaAnimator(this, 1.2f, 120);
    private boolean selected;

    public LocationSearchResultTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.alphaAnimator.alphaEnabled = true;
        // Unselected rows fade to 0.2 alpha and scale by 1.2, both milder than the navigation text
        // view.
        this.alphaAnimator.minAlpha = 0.2f;
        this.alphaAnimator.animateTo(false, true);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            // Scaling is anchored on the left edge at half the measured height, recomputed only
            // when layout bounds change.
            setPivotX(0.0f);
            setPivotY((float) (getMeasuredHeight() / 2));
        }
    }

    @Override
    public void setSelected(boolean selected) {
        // Equal values are ignored so the animator is not restarted; the flag is kept in this
        // class only.
        if (this.selected != selected) {
            this.selected = selected;
            this.alphaAnimator.animateTo(selected, false);
        }
    }
}
