/*
 * Turns sun elevation into volume factors, returning NaN for elevations where the caller should
 * stay silent.
 */
package yo.lib.sound;

import rs.lib.util.NumberUtil;

public class SoundControllerUtil {

    public static float findDayVolumeFactor(float sunElevation) {
        float volumeFactor;
        // A NaN elevation or one below the horizon gives NaN. Above the horizon the factor is
        // interpolated over 0° to 10°.
        if (Float.isNaN(sunElevation) || sunElevation < 0) {
            volumeFactor = Float.NaN;
        } else {
            volumeFactor = NumberUtil.interpolate(sunElevation, 0, 10, 0, 1);
        }
        return volumeFactor;
    }

    public static float findDawnVolumeFactor(double sunElevation) {
        float volumeFactor;
        // The factor is NaN above 10°. Between 10° and 0° it is interpolated toward 1 at the
        // horizon, and below the horizon it is interpolated back toward 0 at -10°.
        if (Double.isNaN(sunElevation) || sunElevation > 10) {
            volumeFactor = Float.NaN;
        } else if (sunElevation > 0) {
            volumeFactor = NumberUtil.interpolate((float) sunElevation, 10, 0, 0, 1);
        } else {
            volumeFactor = NumberUtil.interpolate((float) sunElevation, 0, -10, 1, 0);
        }
        return volumeFactor;
    }
}
