package rs.lib;

import java.util.LinkedHashMap;

/**
 * A small cache of computed values; the caller removes the oldest entry when it grows beyond its capacity.
 */
public class ValueCache {
	private final LinkedHashMap<String, Object> myMap;

	public ValueCache(int capacity) {
		// The map keeps insertion order, and get() does not reorder entries.
		myMap = new LinkedHashMap<String, Object>(capacity + 1);
	}

	public Object get(String key) {
		return myMap.get(key);
	}

	public void put(String key, Object value) {
		myMap.put(key, value);
	}

	public int size() {
		return myMap.size();
	}

	/**
	 * The oldest entry is the one put first. An empty cache is left as it is.
	 */
	public void removeOldest() {
		if (myMap.isEmpty()) return;
		myMap.remove(myMap.keySet().iterator().next());
	}
}
