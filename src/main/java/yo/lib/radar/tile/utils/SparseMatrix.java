/*
 * Sparse two-dimensional store keyed by int x and then int y. It is built as an outer SparseArray
 * of columns, each of which is an inner SparseArray of items.
 */
package yo.lib.radar.tile.utils;

import android.util.SparseArray;

public class SparseMatrix<T> {
    private SparseArray<SparseArray<T>> myMatrix;

    public SparseMatrix() {
        myMatrix = new SparseArray<SparseArray<T>>();
    }

    public T get(int x, int y) {
        return createOrGetVerticalItems(x).get(y);
    }

    public void put(int x, int y, T item) {
        createOrGetVerticalItems(x).put(y, item);
    }

    public void remove(int x, int y) {
        createOrGetVerticalItems(x).remove(y);
    }

    /**
     * get and remove call this too, so even reading or removing at a new x leaves an empty column
     * stored for that x.
     */
    private SparseArray<T> createOrGetVerticalItems(int x) {
        SparseArray<T> xItems = myMatrix.get(x);
        if (xItems == null) {
            xItems = new SparseArray<>();
            myMatrix.put(x, xItems);
        }
        return xItems;
    }
}
