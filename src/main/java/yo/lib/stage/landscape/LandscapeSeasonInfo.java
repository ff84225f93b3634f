/*
 * Holds a season's source and mask locations and its horizon level, which is -1 by default.
 */
package yo.lib.stage.landscape;

public class LandscapeSeasonInfo {
	public int horizonLevel = -1;
	public String sourceUrl;
	public String maskUrl;
	
	@Override
	public String toString() {
		return "sourceUrl: \"" + sourceUrl + "\", maskUrl: \"" + maskUrl + ", horizonLevel=" + horizonLevel;
	}
}
