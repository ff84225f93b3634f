/*
 * Holds unit conversion tables grouped by physical quantity: each group maps a unit id either to
 * the string "base" or to a Conversion into and out of that base. The constructor fills the groups
 * once. getGroups answers from a unit-to-groups index built on first use, and getConversions
 * returns a group's map. Both lookups synchronize on the instance that getInstance creates.
 */
package rs.lib.unit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rs.lib.Log2;

public final class  UnitMap {

    private final Map<String, Map<String, Object>> conversions = new HashMap<String, Map<String, Object>>();
    /**
     * Built on the first getGroups call and then reused; conversions is only filled in the
     * constructor, so the index stays in step with it.
     */
    private Map<String, List<String>> groupIndex;


    /**
     * toBase converts a value in this unit to the group's base unit, and fromBase converts it
     * back.
     */
    interface Conversion {
        public double toBase(double a);
        public double fromBase(double a);
    }


    public synchronized List<String> getGroups(final String unit) {
        final Map<String, List<String>> index = this.buildGroupIndex();
        // Returns null for a unit that is in no group. A unit listed in several groups, such as
        // "mm" in rain_rate and pressure, gets every such group name, in map iteration order.
        final List<String> g = index.get(unit);

        return g;
    }

    public synchronized Map<String, Object> getConversions(final String group) {
        final Map<String, Object> conv = this.conversions.get(group);

        return conv;
    }

    private Map<String, List<String>> buildGroupIndex() {

        if (this.groupIndex != null) {
            return this.groupIndex;
        }
        this.groupIndex = new HashMap<String, List<String>>();

        for (final String group : this.conversions.keySet()) {

            for (final String unit : this.conversions.get(group).keySet()) {
                List<String> gu = this.groupIndex.get(unit);

                if (gu == null) {
                    gu = new ArrayList<String>();
                    this.groupIndex.put(unit, gu);
                }
                gu.add(group);
            }
        }

        return this.groupIndex;
    }

    private UnitMap() {

        synchronized (this) {
            if (instance != null) {
                Log2.warning("UnitMap() called for the second time");
            }
            Map<String, Object> temperature = new HashMap<String, Object>();
            temperature.put("c", "base");
            temperature.put("f", new Conversion() {
                @Override
                public double toBase(double a) {
                    // For example, 212 gives 100, and fromBase turns 100 back into 212.
                    return (a - 32) / 1.8f;
                }
                @Override
                public double fromBase(double a) {
                    return (a * 1.8f) + 32;
                }
            });
            this.conversions.put("temperature", temperature);

            Map<String, Object> distance = new HashMap<String, Object>();
            distance.put("m", "base");
            // Each ratio is the amount of base unit per unit: toBase multiplies and fromBase
            // divides, so 2 km gives 2000 m.
            distance.put("km", linearConversion(1000.0));
            distance.put("foot", linearConversion(0.304800003767013550f));
            distance.put("mile", linearConversion(1609.34411621093750f));
            this.conversions.put("distance", distance);

            Map<String, Object> rain_rate = new HashMap<String, Object>();
            rain_rate.put("mm", "base");
            rain_rate.put("in", linearConversion(25.4f));
            this.conversions.put("rain_rate", rain_rate);

            Map<String, Object> wind_speed = new HashMap<String, Object>();
            wind_speed.put("mps", "base");
            wind_speed.put("kph", linearConversion(0.2777777910232544f));
            wind_speed.put("mph", linearConversion(0.44704002141952520f));
            wind_speed.put("knot", linearConversion(0.514444470405578600f));
            wind_speed.put("beaufort", beaufortConversion());
            this.conversions.put("wind_speed", wind_speed);

            Map<String, Object> pressure = new HashMap<String, Object>();
            pressure.put("mbar", "base");
            pressure.put("mm", linearConversion(1.3332239389419556f));
            // mbar and hpa are both base units, so converting between them returns the value
            // unchanged.
            pressure.put("hpa", "base");
            pressure.put("in", linearConversion(33.863887786865230f));
            this.conversions.put("pressure", pressure);
        }
    }

    /**
     * Returns a Conversion that scales by ratio in both directions, so toBase followed by fromBase
     * returns the input, up to rounding.
     */
    private static Object linearConversion(final double ratio) {
        return new Conversion() {
            @Override
            public double toBase(double a) {
                return a * ratio;
            }

            @Override
            public double fromBase(double a) {
                return a / ratio;
            }
        };
    }

    private static Conversion beaufortConversion() {
        return new Conversion() {
            @Override
            public double toBase(double a) {
                return 0;
            }

            @Override
            public double fromBase(double a) {
                // Divides by the same ratio the knot entry uses, so from is the speed in knots,
                // which is then bucketed by upper bounds.
                double from = a / 0.5144445f;

                // Exactly 0 gives 0, and any other value takes the first bound it does not exceed,
                // with values above 63 giving 12. For example, 10 m/s is about 19.4, which is at
                // or below 21 and gives 5. Negative values give 1.
                return (from != 0)
                    ? ((from <= 3)
                        ? 1
                        : ((from <= 6)
                            ? 2
                            : ((from <= 10)
                                ? 3
                                : ((from <= 15)
                                    ? 4
                                    : ((from <= 21)
                                        ? 5
                                        : ((from <= 27)
                                            ? 6
                                            : ((from <= 33)
                                                ? 7
                                                : ((from <= 40)
                                                    ? 8
                                                    : ((from <= 47)
                                                        ? 9
                                                        : ((from <= 55)
                                                            ? 10
                                                            : ((from <= 63)
														? 11
														: 12)))))))))))
                    : 0;
            }
        };
    }

    private static UnitMap instance;

    /**
     * Created on the first call; the constructor warns if an instance already exists.
     */
    public static UnitMap getInstance() {
        if (instance == null) {
            instance = new UnitMap();
        }

        return instance;
    }
}
