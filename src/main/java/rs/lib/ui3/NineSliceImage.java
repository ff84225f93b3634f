package rs.lib.ui3;

import rs.lib.atlas.NineSliceGrid;

/**
 * The nine-part image under the name that the skins use; it works as NinePartImage.
 */
public class NineSliceImage extends NinePartImage {

	/**
	 * The grid goes unchanged to NinePartImage; nothing is added.
	 */
	public NineSliceImage(NineSliceGrid grid) {
		super(grid);
	}
}
