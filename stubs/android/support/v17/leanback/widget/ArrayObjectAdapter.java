// Stand-in for the leanback library (served by no registry): an ObjectAdapter over a list.
package android.support.v17.leanback.widget;

import java.util.ArrayList;

public class ArrayObjectAdapter extends ObjectAdapter {
    private final ArrayList<Object> items = new ArrayList<>();

    public ArrayObjectAdapter(Presenter presenter) {
        super(presenter);
    }

    public ArrayObjectAdapter() {
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public Object get(int position) {
        return items.get(position);
    }

    public void add(Object item) {
        items.add(item);
        // The stub reports a whole-list change, where leanback reports an insert at the new
        // position.
        notifyChanged();
    }

    public void clear() {
        if (items.isEmpty()) return;
        items.clear();
        notifyChanged();
    }
}
