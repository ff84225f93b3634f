/*
 * Describes a point on the road network: a street point by x or by its start or end anchor, an
 * avenue point by z, plus an optional id, lane and direction.
 */
package yo.lib.town.street;

public class StreetLocation {
	public static final int ID_START = 1;
	public static final int ID_END = 2;
	
	public String id = null;
	public Road road = null;
	public StreetLane lane = null;
	public int anchor = -1;
	public float x = Float.NaN;
	public float y = Float.NaN;
	public float z = Float.NaN;
	public int direction = 0;
	public Boolean bigThreat = false;

	/**
	 * Anchors map to the street's x1 or x2, other street points to x, and anything off a street,
	 * including a road-less poi, to z, which stays NaN unless set.
	 */
	public float resolvePosition() {
		if (road instanceof Street) {
			if (anchor == StreetLocation.ID_START) {
				return road.x1;
			} else if (anchor == StreetLocation.ID_END) {
				return road.x2;
			} else return x;
		} else return z;
	}

	public static StreetLocation poi (String id, float x) {
		StreetLocation poi = new StreetLocation();
		poi.id = id;
		poi.x = x;
		return poi;
	}
	
	@Override
	public String toString() {
		String s = "";
		if (road instanceof Street) {
			s = "street, id=" + road.id;
			s += ", x=" + x + ", anchor=" + anchor + ", direction=" + direction;
		} else if (road instanceof Avenue) {
			s = "avenue, id=" + road.id;
			s += ", z=" + z + ", anchor=" + anchor + ", direction=" + direction;
		}
		return s;
	}
}
