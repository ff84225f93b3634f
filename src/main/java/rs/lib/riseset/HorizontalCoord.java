package rs.lib.riseset;

/**
 * A position on the sky of an observer, in degrees: azimuth from north through east, altitude above the horizon.
 */
public class HorizontalCoord {
    public double azimuth;
    public double altitude;
    /**
     * The altitude under the name that the scene reads; toHorizontal sets both.
     */
    public double elevation;

    public HorizontalCoord(double azimuth, double altitude) {
        this.azimuth = azimuth;
        this.altitude = altitude;
        // Elevation is copied only here; setting altitude later leaves elevation unchanged.
        this.elevation = altitude;
    }

    @Override
    public String toString() {
        return "azimuth=" + azimuth + ", altitude=" + altitude;
    }
}
