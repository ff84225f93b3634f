// Stand-in for the leanback library (served by no registry): a list of items with the presenter
// that shows them, telling its observers of changes.
package android.support.v17.leanback.widget;

import java.util.ArrayList;

public abstract class ObjectAdapter {

    public static class DataObserver {
        public void onChanged() {
        }
    }

    private Presenter presenter;
    private final ArrayList<DataObserver> observers = new ArrayList<>();

    public ObjectAdapter(Presenter presenter) {
        this.presenter = presenter;
    }

    public ObjectAdapter() {
    }

    public final Presenter getPresenter(Object item) {
        // Ignores the item, unlike leanback, which asks a PresenterSelector.
        return presenter;
    }

    public final void registerObserver(DataObserver observer) {
        observers.add(observer);
    }

    public final void unregisterObserver(DataObserver observer) {
        observers.remove(observer);
    }

    protected final void notifyChanged() {
        for (DataObserver observer : new ArrayList<>(observers)) {
            observer.onChanged();
        }
    }

    public abstract int size();

    public abstract Object get(int position);
}
