package yo.lib.model.location;

public class LocationUtil {
	/**
	 * Ensures that there is a known prefix at the location id.
	 * For example "45675" -> "gn:45675"
	 * @return normalized id
	 */
	static public String normalizeId (String id) {
		String out = id;
		if (id != null) {
			// An empty id is turned into null, so callers only ever see null or a non-empty id.
			if ("".equals(id)) out = null;
			else {
				// Ids starting with "#" or already holding a prefix are left alone; "45675"
				// becomes "gn:45675".
				if (id.indexOf("#") != 0 && id.indexOf(":") == -1) {
					out = "gn:" + id;
				}
					
			}
		}
		return out;
	}
	
	/**
	 * Returns id parameter that can be safely put to the request string.
	 * For gn ids it is a number, for other ids it is the whole id.
	 * For example, gn:12443 -> 12443
	 * @return numeric part of the id or the id itself
	 */
	public static String idToNumber(String id) {
		if (id == null) return null;
		
		// Only the first colon splits, so "a:b:c" yields "b:c".
		int index = id.indexOf(":");
		if (index == -1) return id;
		
		return id.substring(index + 1);
	}
}
