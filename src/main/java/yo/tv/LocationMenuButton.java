/*
 * Image button in the location menu whose alpha follows its hidden and focus state: hidden gives
 * 0, unfocused 0.3, focused 1.0, each change animated and paired with a call to the focus
 * animator. Moving left leaves the menu for the navigation fragment's focused view, reached
 * through the parent LocationMenuView.
 */
package yo.tv;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import yo.app.R;

public class LocationMenuButton extends ImageButton {
    private final FocusAlphaAnimator focusAnimator = new FocusAlphaAnimator(this, 1.2f, 120);
    private boolean hidden = false;

    public LocationMenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.focusAnimator.animateTo(false, true);
        updateAlpha();
    }

    @Override
    public View focusSearch(int direction) {
        // Direction 17 is View.FOCUS_LEFT; other directions, and every direction from the delete
        // button, use the default search.
        if (direction != 17 || getId() == R.id.delete_button) {
            return super.focusSearch(direction);
        }
        return getMenuView().getNavigationFragment().getFocusedView();
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        updateAlpha();
    }

    private LocationMenuView getMenuView() {
        // Requires the direct parent to be a LocationMenuView; otherwise the cast throws.
        return (LocationMenuView) getParent();
    }

    public void setHidden(boolean v) {
        // No-op when unchanged, so repeated calls don't restart the alpha animation.
        if (this.hidden != v) {
            this.hidden = v;
            updateAlpha();
        }
    }

    private void updateAlpha() {
        if (this.hidden) {
            animate().alpha(0.0f);
        } else if (!isFocused()) {
            animate().alpha(0.3f);
            this.focusAnimator.animateTo(false, false);
        } else {
            animate().alpha(1.0f);
            this.focusAnimator.animateTo(true, false);
        }
    }
}
