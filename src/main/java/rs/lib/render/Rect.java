package rs.lib.render;

/**
 * The float rectangle under the name that part of the code uses; all its members stand in IntRect.
 */
public class Rect extends IntRect {

    /**
     * The initial values are whatever IntRect's default constructor sets.
     */
    public Rect() {
    }

    public Rect(float x, float y, float width, float height) {
        super(x, y, width, height);
    }
}
