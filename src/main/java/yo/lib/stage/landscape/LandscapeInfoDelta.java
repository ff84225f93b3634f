/*
 * Flags describing what changed in a LandscapeInfo; all are false by default.
 */
package yo.lib.stage.landscape;

public class LandscapeInfoDelta
{
    public boolean all = false;
    public boolean horizonLevel = false;
}
