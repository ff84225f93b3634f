/*
 * Builds one shared two-stop ColorInterpolator for sea water, taking its stops at 0 and 20 from
 * createInput(). The stop at 0 uses the same color as the river interpolator; only the stop at 20
 * differs.
 */
package yo.lib.effects.water;

import rs.lib.ColorStop;
import rs.lib.color.ColorInterpolator;

public class WindToWaterColorInterpolatorForSea extends ColorInterpolator {
    public static WindToWaterColorInterpolatorForSea instance = new WindToWaterColorInterpolatorForSea();

    public WindToWaterColorInterpolatorForSea() {
        super(WindToWaterColorInterpolatorForSea.createInput());
    }

    private static ColorStop[] createInput() {
        ColorStop[] result = new ColorStop[2];
        result[0] = new ColorStop(0, 0x7DA8);
        result[1] = new ColorStop(20, 0x6184B);
        return result;
    }
}
