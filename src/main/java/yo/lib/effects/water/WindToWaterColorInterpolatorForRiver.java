/*
 * Supplies one shared two-stop ColorInterpolator for river water. Its stops sit at 0 and 20, and
 * each stop is bound to a fixed color.
 */
package yo.lib.effects.water;

import rs.lib.ColorStop;
import rs.lib.color.ColorInterpolator;

public class WindToWaterColorInterpolatorForRiver extends ColorInterpolator {
    public WindToWaterColorInterpolatorForRiver() {
        super(new ColorStop[]{new ColorStop(0f, 0x7DA8), new ColorStop(20f, 0x1A2328)});
    }

    public static WindToWaterColorInterpolatorForRiver instance = new WindToWaterColorInterpolatorForRiver();
}
