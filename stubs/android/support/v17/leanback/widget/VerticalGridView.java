// Stand-in for the leanback library (served by no registry): a vertical RecyclerView list whose
// scrolling, child animation, pruning and focus search can be switched off.
package android.support.v17.leanback.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class VerticalGridView extends RecyclerView {
    private boolean scrollEnabled = true;
    private boolean focusSearchDisabled;
    private ItemAnimator savedAnimator;

    public VerticalGridView(Context context) {
        this(context, null);
    }

    public VerticalGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerticalGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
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

    public void setChildrenVisibility(int visibility) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(visibility);
        }
    }
}
