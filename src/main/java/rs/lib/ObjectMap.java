package rs.lib;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * A map of named values that keeps the order in which they were put.
 */
public class ObjectMap {
	private final LinkedHashMap<String, Object> myMap = new LinkedHashMap<String, Object>();

	/**
	 * Putting an existing key replaces its value but keeps its first position.
	 */
	public void put(String key, Object value) {
		myMap.put(key, value);
	}

	public Object get(Object key) {
		return myMap.get(key);
	}

	public Set<String> keys() {
		return myMap.keySet();
	}
}
