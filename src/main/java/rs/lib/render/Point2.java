package rs.lib.render;

/**
 * A mutable 2D point with float coordinates. Both parts default to zero.
 */
public class Point2 {
    public float x;
    public float y;

    public Point2() {
    }

    /**
     * The fields stay public and mutable, so a shared instance changes for every holder.
     */
    public Point2(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
