/*
 * Guide scale factor: 0.35, or 0.525 on tablets (1.5 × 0.35).
 */
package yo.app.activity.guide;

import rs.lib.Constants2;

public class GuideScale {
    public static float scale() {
        float scale = Constants2.isTablet ? 1.5f : 1f;
        scale *= 0.35F;
        return scale;
    }
}
