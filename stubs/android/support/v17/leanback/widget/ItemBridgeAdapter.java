// Stand-in for the leanback library (served by no registry): a RecyclerView adapter that shows
// the items of an ObjectAdapter through their presenters.
package android.support.v17.leanback.widget;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class ItemBridgeAdapter extends RecyclerView.Adapter<ItemBridgeAdapter.ViewHolder> {

    public class ViewHolder extends RecyclerView.ViewHolder {
        final Presenter presenter;
        final Presenter.ViewHolder holder;
        Object item;

        ViewHolder(Presenter presenter, Presenter.ViewHolder holder) {
            super(holder.view);
            this.presenter = presenter;
            this.holder = holder;
        }

        public final Presenter.ViewHolder getViewHolder() {
            return holder;
        }

        public final Object getItem() {
            return item;
        }

        public final Presenter getPresenter() {
            return presenter;
        }
    }

    private ObjectAdapter adapter;
    private final ArrayList<Presenter> presenters = new ArrayList<>();
    private final ObjectAdapter.DataObserver observer = new ObjectAdapter.DataObserver() {
        @Override
        public void onChanged() {
            // Only whole-list changes reach RecyclerView in this stub; leanback's observer also
            // passes on item ranges inserted, removed and changed.
            notifyDataSetChanged();
        }
    };

    public ItemBridgeAdapter(ObjectAdapter adapter) {
        setAdapter(adapter);
    }

    public ItemBridgeAdapter() {
    }

    public void setAdapter(ObjectAdapter adapter) {
        if (this.adapter != null) this.adapter.unregisterObserver(observer);
        this.adapter = adapter;
        if (adapter != null) adapter.registerObserver(observer);
        notifyDataSetChanged();
    }

    public void clear() {
        setAdapter(null);
    }

    @Override
    public int getItemCount() {
        return adapter == null ? 0 : adapter.size();
    }

    @Override
    public int getItemViewType(int position) {
        Presenter presenter = adapter.getPresenter(adapter.get(position));
        int type = presenters.indexOf(presenter);
        if (type < 0) {
            presenters.add(presenter);
            type = presenters.size() - 1;
            onAddPresenter(presenter, type);
        }
        return type;
    }

    @Override
    public final ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Presenter presenter = presenters.get(viewType);
        ViewHolder holder = new ViewHolder(presenter, presenter.onCreateViewHolder(parent));
        onCreate(holder);
        return holder;
    }

    @Override
    public final void onBindViewHolder(ViewHolder holder, int position) {
        holder.item = adapter.get(position);
        holder.presenter.onBindViewHolder(holder.holder, holder.item);
        onBind(holder);
    }

    @Override
    public final void onViewRecycled(ViewHolder holder) {
        holder.presenter.onUnbindViewHolder(holder.holder);
        onUnbind(holder);
        holder.item = null;
    }

    /**
     * No detach is forwarded in this stub, unlike leanback, which also calls the presenter's
     * onViewDetachedFromWindow and its own onDetachedFromWindow when a row leaves the window.
     */
    @Override
    public final void onViewAttachedToWindow(ViewHolder holder) {
        holder.presenter.onViewAttachedToWindow(holder.holder);
        onAttachedToWindow(holder);
    }

    protected void onCreate(ViewHolder viewHolder) {
    }

    public void onBind(ViewHolder viewHolder) {
    }

    public void onUnbind(ViewHolder viewHolder) {
    }

    public void onAttachedToWindow(ViewHolder viewHolder) {
    }

    public void onAddPresenter(Presenter presenter, int type) {
    }
}
