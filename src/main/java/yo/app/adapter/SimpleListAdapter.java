package yo.app.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * List of choices: each row shows a label, and a click hands on the value behind it.
 */
public class SimpleListAdapter extends ArrayAdapter<SimpleListAdapter.Item> {

	public SimpleListAdapter(Context context, int resource, int textViewResourceId, Item[] items) {
		// ArrayAdapter wraps the array as a fixed-size list, so add and remove throw.
		super(context, resource, textViewResourceId, items);
	}

	public static class Item {
		public final String label;
		public final String value;

		public Item(String label, String value) {
			this.label = label;
			this.value = value;
		}

		@Override
		public String toString() {
			// ArrayAdapter puts toString in the row's text view.
			return label;
		}
	}
}
