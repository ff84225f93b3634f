/*
 * Base for drawing a widget into RemoteViews for its controller. refresh, fillViews and destroy
 * each forward to a matching abstract hook. destroy sets stopped before calling onDestroy, so the
 * hook and later work can check it.
 */
package yo.widget;

import android.support.annotation.IdRes;
import android.widget.RemoteViews;

public abstract class WidgetRenderer {
    protected WidgetController controller;
    protected boolean stopped;

    public WidgetRenderer(WidgetController controller) {
        this.controller = controller;
    }

    public void refresh() {
        onRefresh();
    }

    public void destroy() {
        this.stopped = true;
        onDestroy();
    }

    public void fillViews(RemoteViews rv) {
        onFillViews(rv);
    }

    protected void setText(RemoteViews rv, @IdRes int resId, String text) {
        rv.setTextViewText(resId, text);
        setTextColor(rv, resId);
    }

    protected void setTextColor(RemoteViews rv, @IdRes int resId) {
        // OR-ing with -16777216 sets every alpha bit, so text is always fully opaque whatever
        // alpha the style colour has. For example, 0x00FFFFFF becomes 0xFFFFFFFF.
        rv.setTextColor(resId, this.controller.getStyle().textColor | -16777216);
    }

    protected abstract void onRefresh();

    protected abstract void onFillViews(RemoteViews rv);

    protected abstract void onDestroy();
}
