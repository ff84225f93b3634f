/*
 * Value object for a tile position at a zoom level, compared by x, y and zoom. TileUtils builds it
 * from coordinates, and TileRect stores a pair of them.
 */
package yo.lib.radar.tile.utils;

import java.util.Locale;

public class BaseTileParams {
    public int myX;
    public int myY;
    public int myZoom;

    public BaseTileParams(int x, int y, int zoom) {
        myX = x;
        myY = y;
        myZoom = zoom;
    }

    public int getX() {
        return myX;
    }

    public int getY() {
        return myY;
    }

    public int getZoom() {
        return myZoom;
    }

    @Override
    public int hashCode() {
        // The sum of the three values agrees with equals, but distinct tiles collide: (1,2,3) and
        // (3,2,1) both give 6. The fields are public and mutable, so changing one after use as a
        // hash key loses that entry.
        return myX + myY + myZoom;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof BaseTileParams) {
            BaseTileParams otherBaseTileParams = (BaseTileParams) obj;
            return (myX == otherBaseTileParams.getX()
                    && myY == otherBaseTileParams.getY()
                    && myZoom == otherBaseTileParams.getZoom());
        }
        return false;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "x=%d, y=%d, zoom=%d", getX(), getY(), myZoom);
    }
}
