package rs.lib.geom;

public class PointInPolygon {

    /**
     * Tests if the point (x,y) is inside the polygon poly
     * 
     * @param x the x-coordinate of the test point
     * @param y the y-coordinate of the test point
     * @param poly the polygon as consecutive x,y pairs
     * @return true if the point (x,y) lies inside the polygon, false otherwise
     */
    public static boolean contains(double x, double y, double[] poly)
    {
        // poly holds x,y pairs; an odd trailing value is ignored.
        int count = (int) (poly.length / 2.0f);

        int j = count - 1;

        boolean c = false;

        // j always trails i, so each pass tests the edge from vertex j to vertex i, with the
        // closing edge from the last vertex back to the first.
        for (int i = 0; i < count; j = i++)
        {
            // The half-open test on y counts a vertex shared by two edges only once, and it can
            // never pick a horizontal edge, so the division below never divides by zero.
            if ((((poly[i * 2 + 1] < y) && (poly[j * 2 + 1] >= y)) || ((poly[j * 2 + 1] < y) && (poly[i * 2 + 1] >= y)))
                    && ((poly[i * 2] <= x) || (poly[j * 2] <= x)))
            {
                // The edge's x at height y; a crossing strictly left of the point toggles the
                // result.
                if ((poly[i * 2] + ((y - poly[i * 2 + 1]) / (poly[j * 2 + 1] - poly[i * 2 + 1])) * (poly[j * 2] - poly[i * 2])) < x)
                {
                    if (c == false)
                        c = true;
                    else
                        c = false;
                }
            }
        }

        // even-odd rule: each crossing toggles the result
        return c;
    }
}
