/*
 * Plain holder of display data: a texture region, frame index and count, blend mode and an
 * int-to-int id map.
 */
package rs.lib.ui3;

import android.util.SparseIntArray;

import rs.lib.render.TextureRegion;

public class DisplayProperties {
	
	public TextureRegion transform;
	public int frameIndex;
	public int frameCount;
	public int blendMode;
	public SparseIntArray idMap;

}
