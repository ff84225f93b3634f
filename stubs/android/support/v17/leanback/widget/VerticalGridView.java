// Stand-in for the leanback library (served by no registry): a vertical RecyclerView list whose
// scrolling, child animation, pruning and focus search can be switched off; focus goes to its
// selected row.
package android.support.v17.leanback.widget;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class VerticalGridView extends RecyclerView {
    private boolean scrollEnabled = true;
    private boolean focusSearchDisabled;
    private ItemAnimator savedAnimator;
    private int selectedPosition;

    public VerticalGridView(Context context) {
        this(context, null);
    }

    public VerticalGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerticalGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Always a single column; leanback's grid can lay out several columns.
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false) {
            @Override
            public boolean canScrollVertically() {
                return scrollEnabled && super.canScrollVertically();
            }
        });
    }

    public void setScrollEnabled(boolean enabled) {
        scrollEnabled = enabled;
    }

    public void setAnimateChildLayout(boolean animate) {
        if (animate) {
            if (getItemAnimator() == null && savedAnimator != null) setItemAnimator(savedAnimator);
        } else if (getItemAnimator() != null) {
            savedAnimator = getItemAnimator();
            setItemAnimator(null);
        }
    }

    /**
     * Without pruning, the views that scroll out are kept instead of recycled.
     */
    public void setPruneChild(boolean prune) {
        setItemViewCacheSize(prune ? 2 : Integer.MAX_VALUE / 2);
    }

    public void setFocusSearchDisabled(boolean disabled) {
        focusSearchDisabled = disabled;
    }

    @Override
    public View focusSearch(View focused, int direction) {
        if (focusSearchDisabled) return focused;
        return super.focusSearch(focused, direction);
    }

    /**
     * The row scrolled to is the selected one: focus that comes to the grid goes on to it, also
     * when it arrives before the rows are laid out.
     */
    @Override
    public void scrollToPosition(int position) {
        selectedPosition = position;
        super.scrollToPosition(position);
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
        int position = getChildAdapterPosition(child);
        if (position != NO_POSITION) selectedPosition = position;
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        ViewHolder row = findViewHolderForAdapterPosition(selectedPosition);
        if (row != null && row.itemView.requestFocus(direction, previouslyFocusedRect)) return true;
        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // RecyclerView's layout hands the grid's focus to a row of its own choice
        boolean gridFocused = isFocused();
        int selected = selectedPosition;
        super.onLayout(changed, left, top, right, bottom);
        if (gridFocused) {
            ViewHolder row = findViewHolderForAdapterPosition(selected);
            if (row != null) row.itemView.requestFocus();
        }
    }

    public void setChildrenVisibility(int visibility) {
        // Only rows attached now change; leanback also gives this visibility to rows laid out
        // later.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(visibility);
        }
    }
}
