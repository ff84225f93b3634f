// Stand-in for the leanback library (served by no registry): a row of a list, known by its header.
package android.support.v17.leanback.widget;

public class Row {
    private HeaderItem headerItem;

    public Row(HeaderItem headerItem) {
        this.headerItem = headerItem;
    }

    public Row() {
    }

    public final HeaderItem getHeaderItem() {
        return headerItem;
    }

    public final void setHeaderItem(HeaderItem headerItem) {
        this.headerItem = headerItem;
    }
}
