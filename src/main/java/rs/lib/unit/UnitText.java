/*
 * Turns unit ids into display postfixes. A static map, built on first use, gives each known id
 * either a translation key or a literal symbol, and getPostfix passes that entry through
 * RsLocale.translate. getUnitKey exposes the raw map entry.
 */
package rs.lib.unit;

import java.util.HashMap;

import rs.lib.Log2;
import rs.lib.locale.RsLocale;

public class UnitText {

    public static String getPostfix( String unitId ) {
        String result;
        String postfix = postfixes().get(unitId);

        // An id outside the map, other than in, c and f, is logged and gives an empty string.
        if (postfix != null) {
            result = RsLocale.translate(postfix);
        } else if (unitId.equals("in")) {
            result = "\"";
        } else if (unitId.equals("c")) {
            result = "°C";
        } else if (unitId.equals("f")) {
            result = "°F";
        } else {
            Log2.warning("Units.getPostfix(), postix not found, unitId=" + unitId);
            result = "";
        }

        return result;
    }

    /**
     * Returns the translation key, or null for an unmapped id.
     */
    public static String getUnitKey( String unitId ) {
        return postfixes().get(unitId);
    }

    private static HashMap<String, String> postfixCache;

    private static HashMap<String, String> postfixes() {

        // Built on the first call and reused by every later one.
        if (postfixCache == null) {
            HashMap<String, String> map = new HashMap<String, String>();

            // c and f map to symbols rather than keys, and still go through translate.
            map.put("c", "°C");
            map.put("f", "°F");
            map.put("mm", "id_unit_short_millimetres");
            map.put("cm", "id_unit_short_centimetres");
            map.put("m", "id_unit_short_metres");
            map.put("km", "id_unit_short_kilometres");
            map.put("foot", "id_unit_short_feet");
            map.put("mile", "id_unit_short_miles");
            map.put("mph", "id_unit_short_miles_per_hour");
            map.put("kph", "id_unit_short_kilometres_per_hour");
            map.put("mps", "id_unit_short_metres_per_second");
            map.put("knot", "id_unit_short_knots");
            map.put("beaufort", "id_unit_short_beaufort");
            map.put("mbar", "id_unit_short_millibar");
            map.put("kpa", "id_unit_short_kilopascal");
            map.put("hpa", "id_unit_short_hectopascal");
            map.put("in", "id_unit_short_inches");
            postfixCache = map;
        }

        return postfixCache;
    }

}
