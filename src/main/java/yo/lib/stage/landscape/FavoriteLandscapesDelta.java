package yo.lib.stage.landscape;

/**
 * Describes what changed between two FavoriteLandscapes.apply() calls.
 */
public class FavoriteLandscapesDelta {
	/**
	 * Set to true if whole favorites collection changed
	 */
	public boolean all = false;
	
	@Override
	public String toString() {
		return "all=" + all;
	}
}
