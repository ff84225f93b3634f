/*
 * Holds one lane of a street: a travel direction, a depth range, optional points of interest and
 * its owning street.
 */
package yo.lib.town.street;

import java.util.List;

public class StreetLane {
    public int direction = 2;
    public float z1 = 0;
    public float z2 = 0;

    public List<StreetLocation> pois;

    public Street street;

    public StreetLane(int direction, float z1) {
        this(direction, z1, Float.NaN);
    }

    public StreetLane(int direction, float z1, float z2) {
        this.direction = direction;
        this.z1 = z1;
        // Passing NaN for z2 collapses the lane to the single depth z1.
        this.z2 = !Float.isNaN(z2) ? z2 : z1;

    }
}
