package rs.lib.ui3;

import rs.lib.atlas.SplitRegion;

/**
 * The three-part stripe under the name that the skins use; it works as ThreePartImage.
 */
public class SplitStripe extends ThreePartImage {

	/**
	 * The spec goes unchanged to ThreePartImage; nothing is added.
	 */
	public SplitStripe(SplitRegion spec) {
		super(spec);
	}
}
