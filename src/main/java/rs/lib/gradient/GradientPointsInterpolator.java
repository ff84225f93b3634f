/*
 * Interpolates between gradients, each a list of ColorPoint, over the keyframes kept by
 * Interpolator. Every result is written into one reused list filled from a pool of five ColorPoint
 * objects, so each call overwrites the previous result and lists longer than five exceed the pool.
 * getCopy asks the base class for a value and, when doInterpolate was not reached, copies the
 * returned keyframe into the pooled list, so callers do not receive the stored keyframe list.
 */
package rs.lib.gradient;

import java.util.ArrayList;

import rs.lib.Interpolator;
import rs.lib.InterpolatorPoint;
import rs.lib.color.ColorUtil;

public class GradientPointsInterpolator extends Interpolator {

    private boolean myIsInterpolated;
    private ArrayList<ColorPoint> myPointPool = new ArrayList<ColorPoint>(5);
    private ArrayList<ColorPoint> myCopyGradient;
    
    public GradientPointsInterpolator(InterpolatorPoint[] segments) {
        super(segments);
        for (int i = 0; i < 5; i++) {
            myPointPool.add(new ColorPoint(0, 0));
        }
        myCopyGradient = new ArrayList<ColorPoint>(); 
    }
    
    public final Object getCopy(float t) {
        // Reset before get so the flag shows whether this call reached doInterpolate.
        myIsInterpolated = false;
        Object result = super.get(t);
        if (!myIsInterpolated) {
            ArrayList<ColorPoint> s = (ArrayList<ColorPoint>)result;
            ArrayList<ColorPoint> d = myCopyGradient;
            d.clear();
            for (int i = 0; i < s.size(); i++) {
                ColorPoint p1 = s.get(i);
                ColorPoint p2 = myPointPool.get(i);
                p2.color = p1.color;
                p2.ratio = p1.ratio;
                p2.alpha = p1.alpha;
                d.add(p2);
            }
            result = d;
        }
        return result; 
    }
    
    @Override
    protected Object doInterpolate(float t, Object a, Object b) {
        myIsInterpolated = true;
        ArrayList<ColorPoint> s = (ArrayList<ColorPoint>)a;
        ArrayList<ColorPoint> e = (ArrayList<ColorPoint>)b;
        ArrayList<ColorPoint> d = myCopyGradient;
        d.clear();
        
        // Stops when either list runs out, so the result has at most as many points as the shorter
        // list after skips.
        for (int sourceIndex = 0, targetIndex = 0, poolIndex = 0; sourceIndex < s.size() && targetIndex < e.size(); sourceIndex++) {
            ColorPoint p1 = s.get(sourceIndex);
            
            // skip color point if it is the same as previous and colors set is bigger than target set
            if (sourceIndex > 0 && s.size() > e.size() && arePointsContentEqual(p1, s.get(sourceIndex > 0 ? sourceIndex - 1 : sourceIndex))) {
                continue;
            }
            
            ColorPoint p2 = e.get(targetIndex++);
            ColorPoint p = myPointPool.get(poolIndex++);
            p.color = ColorUtil.blend(p1.color, p2.color, t);
            // Ratio and alpha move linearly, e.g. at t=0.5 ratios 0 and 200 give 100.
            p.ratio = p1.ratio + (p2.ratio - p1.ratio) * t;
            p.alpha = p1.alpha + (p2.alpha - p1.alpha) * t;
            
            d.add(p);
        }
        return d;
    }
    
    /**
     * Ratio is not compared, so stops at different positions with the same color and alpha count
     * as equal.
     */
    private boolean arePointsContentEqual(ColorPoint cp1, ColorPoint cp2) {
        return cp1.color == cp2.color && cp1.alpha == cp2.alpha;
    }
}
