/*
 * Holds static lookup tables, filled once at class load, that map the keys light, regular, unknown
 * and heavy to rain styles and to snow densities. In both tables, unknown gets the same values as
 * regular.
 */
package yo.lib.model;

import java.util.HashMap;

public class YoStyles {
    public final static HashMap<String, RainStyle> RAIN = new HashMap<String, RainStyle>();
    public final static HashMap<String, Float> SNOW_DENSITIES = new HashMap<String, Float>();

    static {
        RainStyle regularRainStyle = new RainStyle(0.15f, 0.7f);
        RainStyle lightRainStyle = new RainStyle(0.04f, 0.8f);
        RainStyle heavyRainStyle = new RainStyle(1.0f, 0.35f);
        RAIN.put("light", lightRainStyle);
        RAIN.put("regular", regularRainStyle);
        // The same RainStyle object serves both keys, and its fields are public and mutable, so
        // changing one entry changes the other.
        RAIN.put("unknown", regularRainStyle);
        RAIN.put("heavy", heavyRainStyle);

        SNOW_DENSITIES.put("light", 0.1f);
        SNOW_DENSITIES.put("regular", 0.5f);
        SNOW_DENSITIES.put("unknown", 0.5f);
        SNOW_DENSITIES.put("heavy", 1.0f);

    }

    public static class RainStyle {
        public float density;
        public float alpha;

        public RainStyle(float density, float alpha) {
            this.density = density;
            this.alpha = alpha;
        }
    }

}
