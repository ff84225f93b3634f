/*
 * Text view for the location navigation list that scales and fades through a focus animator
 * whenever its selection changes.
 */
package yo.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class LocationNavigationTextView extends TextView {
    private final FocusAlphaAnimator alphaAnimator = new FocusAlphaAnimator(this, 1.4f, 120);
    private boolean selected;

    public LocationNavigationTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.alphaAnimator.alphaEnabled = true;
        // Unselected alpha floor is 0.3 here, against 0.2 in the search result view; scale is 1.4.
        this.alphaAnimator.minAlpha = 0.3f;
        this.alphaAnimator.animateTo(false, true);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            // Pivot at the left edge and vertical middle, so scaling grows rightward about the
            // centre line; a height of 45 gives pivot 22 by integer division.
            setPivotX(0.0f);
            setPivotY((float) (getMeasuredHeight() / 2));
        }
    }

    @Override
    public void setSelected(boolean selected) {
        // Selection lives in this class's own field and only drives the animator; an unchanged
        // value does nothing.
        if (this.selected != selected) {
            this.selected = selected;
            this.alphaAnimator.animateTo(selected, false);
        }
    }
}
