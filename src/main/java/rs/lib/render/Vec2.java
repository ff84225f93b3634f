package rs.lib.render;

/**
 * A mutable pair of float coordinates, starting at (0, 0).
 */
public class Vec2 {
    public float x = 0.0f;
    public float y = 0.0f;

    public Vec2() {
    }

    public Vec2(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
