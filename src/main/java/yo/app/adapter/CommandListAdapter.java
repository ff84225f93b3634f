package yo.app.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * List of commands: each row shows a label, and a click hands on the command behind it.
 */
public class CommandListAdapter extends ArrayAdapter<CommandListAdapter.Item> {

	public CommandListAdapter(Context context, int resource, int textViewResourceId, Item[] items) {
		// ArrayAdapter wraps an array as a fixed-size list, so add and remove throw.
		super(context, resource, textViewResourceId, items);
	}

	public CommandListAdapter(Context context, int resource, int textViewResourceId, List<Item> items) {
		super(context, resource, textViewResourceId, items);
	}

	public static class Item {
		public final String label;
		public final String command;

		public Item(String label, String command) {
			this.label = label;
			this.command = command;
		}

		@Override
		public String toString() {
			// ArrayAdapter puts toString in the row's text view, so rows show the label.
			return label;
		}
	}
}
