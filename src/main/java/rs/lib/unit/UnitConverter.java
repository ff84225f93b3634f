/*
 * Converts a float between two unit ids through UnitMap. convert finds the groups that contain the
 * source unit and tries each group's conversion map in turn. convertWith maps the source value to
 * the group's base unit and then on to the target. NaN marks a failed conversion, and the single
 * instance is obtained through getInstance.
 */
package rs.lib.unit;

import java.util.List;
import java.util.Map;

import rs.lib.Log2;

public final class UnitConverter {

    private UnitConverter() {
        if (instance != null) {
            Log2.warning("UnitConverter() called for the second time");
        }
    }

    public Float convert(
            final String from,
            final String to,
            final float v
    ) {
        Float result = Float.NaN;

        // NaN input returns NaN without any lookup, whereas an unknown source unit, which has no
        // groups, throws instead.
        if (!Float.isNaN(v)) {
            final List<String> groups = UnitMap.getInstance().getGroups(from);

            if (groups != null) {

                // a non-NaN result ends the search, otherwise later groups are tried
                for (final String group : groups) {
                    final Map<String, Object> conversions = UnitMap.getInstance().getConversions(group);

                    if (conversions != null) {
                        result = this.convertWith(conversions, from, to, v);

                        if (!Float.isNaN(result)) {
                            return result;
                        }
                    }
                }
            } else {
                throw new RuntimeException("groups is null, from=" + from + ", to=" + to);
            }
        }

        return result;
    }

    public Float convertWith(
            final Map<String, Object> group,
            final String from,
            final String to,
            final Float v
    ) {
        Float result = Float.NaN;
        final Object a = group.get(from);

        if (a != null) {

            // A "base" entry marks the group's base unit, whose value is kept as is; any other
            // entry is a Conversion, so "f" maps 212 to the base value 100.
            if (a instanceof String && "base".equals(a)) {
                result = v;
            } else {
                UnitMap.Conversion aConverter = (UnitMap.Conversion) a;
                result = (float) aConverter.toBase(v);
            }
            final Object b = group.get(to);

            // A target absent from this group gives NaN, so convert moves on to the next group; a
            // base target keeps the base value.
            if (b != null) {

                if (!(b instanceof String) && !"base".equals(b)) {
                    UnitMap.Conversion bConverter = (UnitMap.Conversion) b;
                    result = (float) bConverter.fromBase(result);
                }
            } else {
                result = Float.NaN;
            }
        }

        return result;
    }

    private static UnitConverter instance;

    public static UnitConverter getInstance() {
        if (instance == null) {
            instance = new UnitConverter();
        }

        return instance;
    }


}
