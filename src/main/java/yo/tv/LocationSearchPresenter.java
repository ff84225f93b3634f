/*
 * Leanback row presenter that draws each search-result row as a single label, with no header.
 * Binding puts the row's header name into the label and sends clicks on the row view to the row's
 * item-clicked listener, with the header item as the clicked item. The label is marked selected
 * while the row view has focus. Each row holder also gets a RowBridgeAdapter, which wires clicks
 * on inner item views to the same listener. The default select effect, select-level changes and
 * freezing are all switched off.
 */
package yo.tv;

import android.content.Context;
import android.support.v17.leanback.transition.TransitionHelper;
import android.support.v17.leanback.widget.ItemBridgeAdapter;
import android.support.v17.leanback.widget.Presenter;
import android.support.v17.leanback.widget.Row;
import android.support.v17.leanback.widget.RowPresenter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import yo.app.R;

public class LocationSearchPresenter extends RowPresenter {

    public LocationSearchPresenter() {
        // With no header presenter, rows are built without leanback's header view.
        setHeaderPresenter(null);
    }

    @Override
    protected void initializeRowViewHolder(ViewHolder vh) {
        super.initializeRowViewHolder(vh);
        final SearchResultViewHolder rowViewHolder = (SearchResultViewHolder) vh;
        // Runs once for each new holder; the adapter stays on the holder and is cleared on unbind.
        rowViewHolder.bridgeAdapter = new RowBridgeAdapter(rowViewHolder);
    }

    @Override
    protected ViewHolder createRowViewHolder(ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent, so layout parameters from the XML root are not applied
        // here.
        View view = inflater.inflate(R.layout.location_search_result_item, null);
        ViewHolder rowViewHolder = new SearchResultViewHolder(view, this);
        return rowViewHolder;
    }

    @Override
    protected void onBindRowViewHolder(final ViewHolder vh, Object item) {
        super.onBindRowViewHolder(vh, item);
        final Row row = (Row) item;
        final SearchResultViewHolder viewHolder = (SearchResultViewHolder) vh;
        viewHolder.label.setText(row.getHeaderItem().getName());
        viewHolder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (vh.getOnItemViewClickedListener() != null) {
                    // The header item is passed as the clicked item, and the row holder is given
                    // both as the item holder and as the row holder.
                    vh.getOnItemViewClickedListener().onItemClicked(vh, row.getHeaderItem(), vh, row);
                }
            }
        });
        viewHolder.view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // The label's selected state follows the row's focus.
                viewHolder.label.setSelected(b);
            }
        });
    }

    @Override
    protected void onUnbindRowViewHolder(ViewHolder holder) {
        ((SearchResultViewHolder) holder).bridgeAdapter.clear();
        super.onUnbindRowViewHolder(holder);
    }

    @Override
    protected void onSelectLevelChanged(ViewHolder holder) {
        // no select level effect
    }

    @Override
    public void freeze(ViewHolder holder, boolean freeze) {
        // dummy. don't freeze
    }

    /**
     * Final and false, so no subclass can bring back the default select effect.
     */
    @Override
    public final boolean isUsingDefaultSelectEffect() {
        return false;
    }


    /**
     * inner adapter to bind items to item presenter
     */
    class RowBridgeAdapter extends ItemBridgeAdapter {
        /**
         * Row holder whose click listener and row are passed along for clicks on inner items.
         */
        SearchResultViewHolder rowHolder;

        RowBridgeAdapter(SearchResultViewHolder rowHolder) {
            this.rowHolder = rowHolder;
        }

        @Override
        protected void onCreate(ItemBridgeAdapter.ViewHolder itemViewHolder) {
            if (itemViewHolder.itemView instanceof ViewGroup) {
                // Marks the item view as a transition group, so transitions treat it as one unit.
                TransitionHelper.setTransitionGroup((ViewGroup) itemViewHolder.itemView, true);
            }
        }

        @Override
        public void onBind(final ItemBridgeAdapter.ViewHolder ibvh) {
            // The listener is checked again at click time, so one removed after binding is not
            // called.
            if (rowHolder.getOnItemViewClickedListener() != null) {
                ibvh.getViewHolder().view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (rowHolder.getOnItemViewClickedListener() != null) {
                            rowHolder.getOnItemViewClickedListener().onItemClicked(ibvh.getViewHolder(), ibvh.getItem(),
                                    rowHolder, rowHolder.getRow());
                        }
                    }
                });
            }
        }

        @Override
        public void onUnbind(ItemBridgeAdapter.ViewHolder viewHolder) {
        }

        @Override
        public void onAttachedToWindow(ItemBridgeAdapter.ViewHolder vh) {
            // Copies the row's activated state onto each item view as it is attached.
            rowHolder.syncActivatedStatus(vh.itemView);
        }

        @Override
        public void onAddPresenter(Presenter presenter, int type) {
        }

    }

    /**
     * Per-row holder that keeps the label, the bridge adapter and the presenter that created it.
     */
    public static class SearchResultViewHolder extends ViewHolder {
        public LocationSearchResultTextView label;
        ItemBridgeAdapter bridgeAdapter;
        final LocationSearchPresenter presenter;

        public SearchResultViewHolder(View view, LocationSearchPresenter presenter) {
            super(view);
            this.label = (LocationSearchResultTextView) view.findViewById(R.id.location_label);
            this.presenter = presenter;
        }
    }
}
