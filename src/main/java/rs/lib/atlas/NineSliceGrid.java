/*
 * Cuts one texture region into nine TextureRegions that share its texture, laid out as three rows
 * of three cells. The constructor does all the work once: it reads the region's bounds and the
 * insets, computes each cell's rectangle in texture coordinates and stores the nine results, which
 * the getters then hand out unchanged. The insets IntRect is read field by field as left (x), top
 * (y), right (width) and bottom (height), not as a rectangle.
 */
package rs.lib.atlas;

import rs.lib.render.BaseTexture;
import rs.lib.render.IntRect;
import rs.lib.render.TextureRegion;

public class NineSliceGrid {
	
	private TextureRegion region;
	private IntRect insets;

	private TextureRegion topLeft;
	private TextureRegion topCenter;
	private TextureRegion topRight;
	private TextureRegion middleLeft;
	private TextureRegion middleCenter;
	private TextureRegion middleRight;
	private TextureRegion bottomLeft;
	private TextureRegion bottomCenter;
	private TextureRegion bottomRight;
	
	/**
	 * Both arguments are stored by reference, and the region must not be null because its bounds
	 * and texture are read at once.
	 */
	public NineSliceGrid(TextureRegion region, IntRect insets) {
		
		this.region = region;
		this.insets = insets;
		
		IntRect bounds = region.getBounds();
		BaseTexture texture = region.getTexture();
		
		float x = bounds.x;
		float y = bounds.y;
		float w = bounds.width;
		float h = bounds.height;

		float left = insets.x;
		float top = insets.y;
		float right = insets.width;
		float bottom = insets.height;
		
		// Span left after subtracting both side insets; e.g. w = 100, left = 10, right = 20 gives
		// 70, used as the width of the third-column cells, while centerH gives the height of the
		// third-row cells.
		float centerW = w - (left + right);
		float centerH = h - (top + bottom);
		
		// top-left, top-center, top-right
		topLeft = new TextureRegion(texture, new IntRect(x, y, left, top));
		topCenter = new TextureRegion(texture, new IntRect(x + left, y, right, top));
		topRight = new TextureRegion(texture, new IntRect(x + left + right, y, w - (left + right), top));
		// middle-left, middle-center, middle-right 
		middleLeft = new TextureRegion(texture, new IntRect(x, y + top, left, bottom));
		middleCenter = new TextureRegion(texture, new IntRect(x + left, y + top, right, bottom));
		middleRight = new TextureRegion(texture, new IntRect(x + left + right, y + top, centerW, bottom));
		// bottom-left, bottom-center, bottom-right 
		bottomLeft = new TextureRegion(texture, new IntRect(x, y + top + bottom, left, centerH));
		bottomCenter = new TextureRegion(texture, new IntRect(x + left, y + top + bottom, right, centerH));
		bottomRight = new TextureRegion(texture, new IntRect(x + left + right, y + top + bottom, centerW, centerH));
	}
	
	public TextureRegion getBottomCenter() {
		return bottomCenter;
	}
	
	public TextureRegion getBottomLeft() {
		return bottomLeft;
	}
	
	public TextureRegion getBottomRight() {
		return bottomRight;
	}
	
	public TextureRegion getMiddleCenter() {
		return middleCenter;
	}
	
	
	public TextureRegion getMiddleLeft() {
		return middleLeft;
	}
	
	public TextureRegion getMiddleRight() {
		return middleRight;
	}
	
	
	/**
	 * Returns the same IntRect that was passed to the constructor, so changing it afterwards does
	 * not move the cells already built.
	 */
	public IntRect getInsets() {
		return insets;
	}
	
	public TextureRegion getRegion() {
		return region;
	}
	
	public TextureRegion getTopCenter() {
		return topCenter;
	}
	
	public TextureRegion getTopLeft() {
		return topLeft;
	}
	
	public TextureRegion getTopRight() {
		return topRight;
	}
}
