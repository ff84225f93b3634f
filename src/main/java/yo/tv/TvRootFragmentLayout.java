/*
 * Lets an owner take over the layout's focus decisions. Focus search asks the search listener
 * first and uses its view when non-null, otherwise the default search runs. A request to focus a
 * descendant goes entirely to the child listener when one is set. Each child focus change is
 * reported to that listener after the default handling.
 */
package yo.tv;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Frame layout that delegates focus search and child focus handling to listeners.
 */
public class TvRootFragmentLayout extends FrameLayout{

    /**
     * Both listeners are optional; with neither set, the layout behaves as a plain FrameLayout.
     */
    private OnFocusSearchListener focusSearchListener;
    private OnChildFocusListener childFocusListener;

    public TvRootFragmentLayout(Context context) {
        this(context, null);
    }

    public TvRootFragmentLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TvRootFragmentLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnFocusSearchListener(OnFocusSearchListener listener) {
        focusSearchListener = listener;
    }

    public void setOnChildFocusListener(OnChildFocusListener listener) {
        childFocusListener = listener;
    }


    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        // When a child listener is set, its answer replaces the default descendant search
        // completely.
        return childFocusListener != null ?
                childFocusListener.requestDescendantFocus(direction, previouslyFocusedRect) :
                super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }

    @Override
    public View focusSearch(View focused, int direction) {
        View foundView = null;
        if (focusSearchListener != null) {
            foundView = focusSearchListener.onFocusSearch(focused, direction);
            // A non-null result ends the search; null falls back to the default.
            if (foundView != null) return foundView;
        }
        foundView =  super.focusSearch(focused, direction);
        return foundView;
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        // The base call runs first, so focus state is already updated when the listener is called.
        super.requestChildFocus(child, focused);
        if (childFocusListener != null) {
            childFocusListener.onChildFocus(child, focused);
        }
    }

    public interface OnFocusSearchListener {
        View onFocusSearch(View focused, int direction);
    }

    public interface OnChildFocusListener {
        /**
         * Returns whether some descendant took focus.
         */
        boolean requestDescendantFocus(int direction, Rect previouslyFocusedRect);

        void onChildFocus(View child, View focused);
    }
}
