package rs.lib.riseset;

public class RiseSetInfo
{
    /**
     * Despite the names, riseCoord holds the Sun's current position and setCoord the Moon's.
     */
    public HorizontalCoord riseCoord;
    public HorizontalCoord setCoord;
    public double          visibleFraction;
    public boolean         isVisible;
    public double          brightLimbAngle;

    public RiseSetInfo() {
        this.riseCoord = new HorizontalCoord(0.0, 0.0);
        this.setCoord = new HorizontalCoord(0.0, 0.0);
        // Defaults to a half lit Moon until getRiseSetInfo fills the fields.
        this.visibleFraction = 0.5;
        this.isVisible = true;
        this.brightLimbAngle = 0.0;
    }
}
