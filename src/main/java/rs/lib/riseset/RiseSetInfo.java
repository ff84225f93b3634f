package rs.lib.riseset;

public class RiseSetInfo
{
    /**
     * The Sun's current position and the Moon's.
     */
    public HorizontalCoord sun;
    public HorizontalCoord moon;
    /**
     * The Sun's position, the same object as sun.
     */
    public HorizontalCoord sunPosition;
    /**
     * The lit fraction of the Moon, as visibleFraction.
     */
    public double moonPhase;
    /**
     * The angle of the Moon's bright limb, as brightLimbAngle.
     */
    public double moonAngle;
    public double          visibleFraction;
    public boolean         isGrowing;
    public double          brightLimbAngle;

    public RiseSetInfo() {
        this.sun = new HorizontalCoord(0.0, 0.0);
        this.moon = new HorizontalCoord(0.0, 0.0);
        this.sunPosition = this.sun;
        // Defaults to a half lit Moon until getRiseSetInfo fills the fields.
        this.visibleFraction = 0.5;
        this.moonPhase = 0.5;
        this.isGrowing = true;
        this.brightLimbAngle = 0.0;
    }
}
