/*
 * Linear layout that hands its focus decisions to two optional listeners: one answers focus
 * requests into its children and hears which child took focus, the other may pick the next focus
 * target. With no listener set, each override falls back to LinearLayout's own behaviour.
 */
package yo.tv;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class NavigationContentLayout extends LinearLayout {
    private OnChildFocusListener childFocusListener;
    private OnFocusSearchListener focusSearchListener;

    /**
     * onChildFocus receives the direct child and the focused view passed to requestChildFocus.
     */
    public interface OnChildFocusListener {
        void onChildFocus(View view, View view2);

        boolean onRequestFocusInDescendants2(int i, Rect rect);
    }

    public interface OnFocusSearchListener {
        View onFocusSearch(View view, int i);
    }

    public NavigationContentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        // A set listener's answer replaces the default entirely; the default is not tried as well.
        if (this.childFocusListener != null) {
            return this.childFocusListener.onRequestFocusInDescendants2(direction, previouslyFocusedRect);
        }
        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        // super runs first so focus has already moved to the child when the listener hears about
        // it.
        super.requestChildFocus(child, focused);
        if (this.childFocusListener != null) {
            this.childFocusListener.onChildFocus(child, focused);
        }
    }

    @Override
    public View focusSearch(View source, int direction) {
        View candidate;
        if (this.focusSearchListener == null) {
            return super.focusSearch(source, direction);
        }
        candidate = this.focusSearchListener.onFocusSearch(source, direction);
        // A null answer from the listener means no choice and falls back to the default search.
        if (candidate == null) {
            return super.focusSearch(source, direction);
        }
        return candidate;
    }

    public void setOnFocusSearchListener(OnFocusSearchListener focusSearchListener) {
        this.focusSearchListener = focusSearchListener;
    }

    /**
     * Only one listener of each kind is held; setting another replaces it and null removes it.
     */
    public void setOnChildFocusListener(OnChildFocusListener childFocusListener) {
        this.childFocusListener = childFocusListener;
    }
}
