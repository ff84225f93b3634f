/*
 * Holds one gradient stop: a packed color, its position ratio and an alpha.
 */
package rs.lib.gradient;

import rs.lib.util.StringUtil;

public class ColorPoint {

    public int color;
    public float ratio;
    public float alpha;
    
    public ColorPoint(int color, float ratio) {
        this(color, ratio, Float.NaN);
    }
    public ColorPoint(int color, float ratio, float alpha) {
        this.color = color;
        // A NaN ratio becomes 255, the top of the 0 to 255 range GradientUtil clamps to, and a NaN
        // alpha becomes 100.
        this.ratio = !Float.isNaN(ratio) ? ratio :  255;
        this.alpha = !Float.isNaN(alpha) ? alpha : 100;
    }
    
    @Override
    public String toString() {
        return "color=" + StringUtil.toHex(color) + ", ratio=" + ratio + ", alpha=" + alpha; 
    }
}
