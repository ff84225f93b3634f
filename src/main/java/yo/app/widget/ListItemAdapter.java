package yo.app.widget;

import android.content.Context;

import yo.app.adapter.SimpleListAdapter;

/**
 * List of labelled values, as SimpleListAdapter; its items are ListItemAdapter.Item.
 */
public class ListItemAdapter extends SimpleListAdapter {

	/**
	 * Item here is SimpleListAdapter.Item, inherited as a nested type.
	 */
	public ListItemAdapter(Context context, int resource, int textViewResourceId, Item[] items) {
		super(context, resource, textViewResourceId, items);
	}
}
