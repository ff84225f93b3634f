/*
 * A road that can pick random points inside its own x and z bounds.
 */
package yo.lib.town.street;

public class Street extends Road {


    public Street(float x1, float x2, float z) {
        this(x1, x2, z, Float.NaN);
    }

    public Street(float x1, float x2, float z1, float z2) {
        super(x1, x2, z1, z2);
    }


    public float randomiseX() {
        return (float) (x1 + (x2 - x1) * Math.random());
    }

    public float randomiseZ() {
        // Interpolates from z2 toward z1; equal values give a fixed z.
        return (float) (z2 + (z1 - z2) * Math.random());
    }

}
