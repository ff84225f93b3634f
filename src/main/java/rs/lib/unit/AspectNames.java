/*
 * Pairs aspect keys with display names by position in two parallel arrays, so both arrays must
 * keep the same order and length.
 */
package rs.lib.unit;

import java.util.Arrays;

public class AspectNames {
    public static final String[] keys = {
        "temperature",
        "wind_speed",
        "pressure",
        "pressureLevel",
        "distance",
        "rain_rate" 
    };

    public static final String[] displayNames = {
        "Temperature",
        "Wind speed:",
        "Pressure",
        "Display pressure for",
        "Distance",
        "Rain/Snow rate"
    };

    public static String getDisplayName(String key) {
        // A key that is not in keys gives index -1, and the array access then throws.
        int index = Arrays.asList(AspectNames.keys).indexOf(key);

        return AspectNames.displayNames[index];
    }
}
