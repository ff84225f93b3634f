// Stand-in for the leanback library (served by no registry): a presenter of rows, whose view
// holders know their row and the listener of clicks on it.
package android.support.v17.leanback.widget;

import android.view.View;
import android.view.ViewGroup;

public abstract class RowPresenter extends Presenter {

    public static class ViewHolder extends Presenter.ViewHolder {
        private Row row;
        private OnItemViewClickedListener onItemViewClickedListener;
        private boolean activated;

        public ViewHolder(View view) {
            super(view);
        }

        public final Row getRow() {
            return row;
        }

        public final OnItemViewClickedListener getOnItemViewClickedListener() {
            return onItemViewClickedListener;
        }

        public final void setOnItemViewClickedListener(OnItemViewClickedListener listener) {
            onItemViewClickedListener = listener;
        }

        public final void setActivated(boolean activated) {
            this.activated = activated;
            view.setActivated(activated);
        }

        public final void syncActivatedStatus(View view) {
            view.setActivated(activated);
        }
    }

    private Presenter headerPresenter;

    public final void setHeaderPresenter(Presenter headerPresenter) {
        this.headerPresenter = headerPresenter;
    }

    public final Presenter getHeaderPresenter() {
        return headerPresenter;
    }

    protected abstract ViewHolder createRowViewHolder(ViewGroup parent);

    protected void initializeRowViewHolder(ViewHolder vh) {
    }

    protected void onBindRowViewHolder(ViewHolder vh, Object item) {
        vh.row = (Row) item;
    }

    protected void onUnbindRowViewHolder(ViewHolder vh) {
        vh.row = null;
    }

    protected void onSelectLevelChanged(ViewHolder vh) {
    }

    public void freeze(ViewHolder holder, boolean freeze) {
    }

    public boolean isUsingDefaultSelectEffect() {
        return true;
    }

    /**
     * The row view is returned as is, and the header presenter goes unused; leanback wraps the row
     * in a container with a header view from the header presenter when one is set.
     */
    @Override
    public final Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        ViewHolder vh = createRowViewHolder(parent);
        initializeRowViewHolder(vh);
        return vh;
    }

    @Override
    public final void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        onBindRowViewHolder((ViewHolder) viewHolder, item);
    }

    @Override
    public final void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
        onUnbindRowViewHolder((ViewHolder) viewHolder);
    }
}
