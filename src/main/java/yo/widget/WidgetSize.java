/*
 * Holds a widget's minimum and maximum width and height. A size is built from explicit values,
 * such as WidgetHost's defaults, or from an app-widget options bundle, and copy and clone give
 * independent copies.
 */
package yo.widget;

import android.os.Bundle;

public class WidgetSize {
    public int maxHeight;
    public int maxWidth;
    public int minHeight;
    public int minWidth;

    @Override
    public Object clone() {
        return copy();
    }

    /**
     * Arguments are given as min width, min height, max width, max height, which differs from the
     * order the fields are assigned in.
     */
    public WidgetSize(int minW, int minH, int maxW, int maxH) {
        this.minWidth = minW;
        this.minHeight = minH;
        this.maxHeight = maxH;
        this.maxWidth = maxW;
    }

    public WidgetSize(Bundle options) {
        // These are the AppWidgetManager option keys. A missing key reads as 0.
        this.maxWidth = options.getInt("appWidgetMaxWidth");
        this.minWidth = options.getInt("appWidgetMinWidth");
        this.maxHeight = options.getInt("appWidgetMaxHeight");
        this.minHeight = options.getInt("appWidgetMinHeight");
    }

    private WidgetSize() {
    }

    @Override
    public String toString() {
        return String.format("WidgetOptions:maxW=%d,maxH=%d,minW=%d,minH=%d", this.maxWidth, this.maxHeight, this.minWidth, this.minHeight);
    }

    public WidgetSize copy() {
        WidgetSize o = new WidgetSize();
        o.minWidth = this.minWidth;
        o.minHeight = this.minHeight;
        o.maxHeight = this.maxHeight;
        o.maxWidth = this.maxWidth;
        return o;
    }

    public boolean hasMinWidth() {
        // A zero width, as a bundle without that key yields, counts as unknown.
        return this.minWidth != 0;
    }
}
