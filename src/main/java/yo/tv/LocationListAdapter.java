/*
 * RecyclerView adapter that shows location entries as rows, each with a label and a home icon. It
 * keeps the caller's list and changes it in place in insertItem, removeItem and moveItem, then
 * tells RecyclerView the exact position that changed. A row's focus changes go first to the
 * navigation fragment and then to the listener the inflated row view already had. A click reports
 * the bound item to the navigation fragment.
 */
package yo.tv;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import rs.lib.util.CoreUtil;

import yo.app.R;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;

public class LocationListAdapter extends RecyclerView.Adapter<LocationListAdapter.LocationViewHolder> {

    /**
     * Holds a row's icon and label views, looked up once when the holder is created.
     */
    public class LocationViewHolder extends RecyclerView.ViewHolder {
        public TextView label;
        public final ImageView homeIcon;
        public LocationViewHolder(View itemView) {
            super(itemView);
            homeIcon = (ImageView)itemView.findViewById(R.id.location_home_icon);
            label = (TextView) itemView.findViewById(R.id.location_label);
        }
    }

    /**
     * One entry: a location id, an optional custom display name, and a flag that shows or hides
     * the home icon.
     */
    public static class LocationItem {
        public String locationId;
        public String customName;
        public boolean visible;

        public LocationItem(String locationId) {
            this.locationId = locationId;
        }

        public LocationInfo getLocationInfo() {
            // Special ids have no location info; any other id is looked up in the shared
            // collection.
            return isSpecialId() ? null : LocationInfoCollection.geti().get(locationId);
        }

        public String getDisplayName() {
            // A custom name wins; otherwise the name comes from the location info, so an item with
            // a special id needs customName set, because getLocationInfo returns null for it.
            return customName != null ? customName : getLocationInfo().getName();
        }
        public boolean isSpecialId() {
            // An id counts as special only when it starts with '#'.
            return locationId.indexOf("#") == 0;
        }

        @Override
        public String toString() {
            // onBindViewHolder uses this as the row label.
            return getDisplayName();
        }
    }

    /**
     * The same list object passed to the constructor; getItems returns it directly.
     */
    private List<LocationItem> items;
    private final NavigationFragment navigation;

    /**
     * Calls the navigation fragment first and then any listener taken from an inflated row.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            navigation.onFocusChanged(v, hasFocus);
            if (externalFocusListener != null) {
                externalFocusListener.onFocusChange(v, hasFocus);
            }
        }
    };
    private View.OnFocusChangeListener externalFocusListener;

    public LocationListAdapter(NavigationFragment navigation, List<LocationItem> items) {
        this.navigation = navigation;
        this.items = items;
    }

    public LocationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater vi = LayoutInflater.from(parent.getContext());
        View v = vi.inflate(R.layout.navigation_location_item, parent, false);
        // Keeps the listener the inflated view already had, so it still runs through
        // focusListener; the single field holds the listener of the most recently inflated row.
        externalFocusListener = v.getOnFocusChangeListener();
        v.setOnFocusChangeListener(focusListener);
        LocationViewHolder h = new LocationViewHolder(v);
        return h;
    }

    public void onBindViewHolder(LocationViewHolder holder, int position) {
        final LocationItem item = items.get(position);
        // INVISIBLE rather than GONE keeps the icon's space, so the label's position does not
        // depend on the flag.
        holder.homeIcon.setVisibility(item.visible ? View.VISIBLE : View.INVISIBLE);
        holder.label.setText(item.toString());
        // The listener is set again on every bind so that a recycled row reports the item it
        // currently shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigation.onItemClicked(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void insertItem(LocationItem item, int index) {
        items.add(index, item);
        notifyItemInserted(index);
    }

    public void removeItem(int index) {
        items.remove(index);
        notifyItemRemoved(index);
    }

    public void moveItem(int fromIndex, int toIndex) {
        if (toIndex == fromIndex) return;

        LocationItem item = items.get(fromIndex);
        items.remove(fromIndex);
        // Removing the item shifts later positions down by one, so a forward target is
        // decremented: moving from 1 to 4 inserts at 3, while moving from 4 to 1 inserts at 1.
        int toPosition = toIndex > fromIndex ? toIndex - 1 : toIndex;
        items.add(toPosition, item);
        notifyItemMoved(fromIndex, toPosition);
    }

    public List<LocationItem> getItems() {
        return items;
    }

    public LocationItem getItem(int position) {
        return items.get(position);
    }

    public int indexOfLocation(String locationId) {
        for (int i = 0, n = items.size(); i < n; i++) {
            LocationItem li = items.get(i);
            // Null-safe comparison; returns the first matching index, or -1 when no item has that
            // id.
            if (CoreUtil.equalsNullSafe(li.locationId, locationId)) {
                return i;
            }
        }
        return -1;
    }
}
