package rs.lib.riseset;

public class RiseSetInfo
{
    /**
     * Despite the names, riseCoord holds the Sun's current position and setCoord the Moon's.
     */
    public HorizontalCoord riseCoord;
    public HorizontalCoord setCoord;
    /**
     * The Sun's position, the same object as riseCoord.
     */
    public HorizontalCoord sun;
    public HorizontalCoord sunPosition;
    /**
     * The Moon's position, the same object as setCoord.
     */
    public HorizontalCoord moon;
    /**
     * The lit fraction of the Moon, as visibleFraction.
     */
    public double moonPhase;
    /**
     * The angle of the Moon's bright limb, as brightLimbAngle.
     */
    public double moonAngle;
    public double          visibleFraction;
    public boolean         isVisible;
    public double          brightLimbAngle;

    public RiseSetInfo() {
        this.riseCoord = new HorizontalCoord(0.0, 0.0);
        this.setCoord = new HorizontalCoord(0.0, 0.0);
        this.sun = this.sunPosition = this.riseCoord;
        this.moon = this.setCoord;
        // Defaults to a half lit Moon until getRiseSetInfo fills the fields.
        this.visibleFraction = 0.5;
        this.moonPhase = 0.5;
        this.isVisible = true;
        this.brightLimbAngle = 0.0;
    }
}
