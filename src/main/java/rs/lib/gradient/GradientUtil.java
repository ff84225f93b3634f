package rs.lib.gradient;

import java.util.ArrayList;

import rs.lib.Log2;
import rs.lib.color.ColorAlpha;
import rs.lib.color.ColorUtil;

public class GradientUtil {

    public static String colorSpaceRgb = "RGB";
    public static String colorSpaceLinearRgb = "linearRGB";
    
    /**
     * Converts a linear value in a gradient definition to an RGB color value
     * 
     * @param	cpa									an array of ColorPoint objects
     * @param	ratio								the ratio (along the gradient definition) for which an RGB
     * 												value is desired
     * @param	colorObj							an object which will be used to hold the results of the
     * 												conversion
     * @return										an object containing an RGB value and an alpha value
     * 												corresponding to the specified ratio and gradient definition
     */
    public static ColorAlpha getLinearAlphaColor(ArrayList<ColorPoint> cpa, float ratio, ColorAlpha colorObj) {
        
        if (cpa == null) {
            // no color point array
            Log2.log("GradientUtil.getLinearAlphaColor(), cpa==null");
            Log2.trace();
            return null;
        }

        // check if within range
        if (ratio < 0 || ratio > 255) {
            Log2.log("GradientUtil.getLinearValue(), ratio instanceof out of range, ratio=" + ratio);
            if (ratio < 0)
                ratio = 0;
            if (ratio > 255)
                ratio = 255;
        }

        if (cpa.size() == 0) {
            // no color points included
            Log2.log("GradientUtil.getLinearAlphaColor(), cpa.size=0");
            Log2.trace();
            return null;
        }

        ColorPoint p1 = cpa.get(0);
        ColorPoint p2;

        // ratio before the first point, use the first point
        if (ratio < p1.ratio) {
            colorObj.color = cpa.get(0).color;
            colorObj.alpha = cpa.get(0).alpha;
        }
        // speed up for one point 
        else if (cpa.size() == 1) {
            colorObj.color = cpa.get(0).color;
            colorObj.alpha = cpa.get(0).alpha;
        }
        else {

            if (colorObj == null)
                colorObj = new ColorAlpha();

            // find the first point at or beyond the ratio
            for (int i = 1; i < cpa.size(); i++) {
                p2 = cpa.get(i);

                if (p2.ratio >= ratio) {

                    // For example, points at 0 and 100 with ratio 25 give a blend of 0.25.
                    float blendRatio = (ratio - p1.ratio) / (p2.ratio - p1.ratio);

                    // blend colors
                    colorObj.color = ColorUtil.blend(p1.color, p2.color, blendRatio);
                    colorObj.alpha = p1.alpha + (p2.alpha - p1.alpha) * blendRatio;

                    return colorObj;

                }
                p1 = p2;
            }

            // no point at or beyond the ratio
            Log2.log("GradientUtil.getLinearAlphaColor(), p2=0");
            Log2.trace();
            return null;
        }
        return colorObj;
    }
}
