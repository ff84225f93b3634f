/*
 * Looks up SlotTable entries by string id; once dispose drops the map, getItem throws
 * NullPointerException.
 */
package rs.lib.ui3;

import java.util.HashMap;

import rs.lib.render.SlotTable;

public class NamedItemCache {
	private HashMap<String, SlotTable> cache = new HashMap<String, SlotTable>();

	public void dispose() {
		cache = null;
	}

	public SlotTable getItem(String id) {
		return cache.get(id);
	}
}
