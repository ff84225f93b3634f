/*
 * Squares x keeping its sign, then scales it: x = -3 with scale 2 gives -18.
 */
package rs.lib.physics;

public class MathUtil {

    public static float scaleBySignedSquare(float x, float scale) {
        return scale*x*Math.abs(x);
    }

}
