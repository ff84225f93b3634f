/*
 * Divides a texture region into three consecutive strips along one axis: a first strip of
 * splitSize, a second strip of the given remainderSize, and a third strip covering whatever length
 * is left. Sizes are given in scaled units and are turned into texture pixels by dividing by the
 * texture's scale before any rectangle is built. The direction string picks the axis, and the
 * three-argument constructor uses HORIZONTAL.
 */
package rs.lib.atlas;

import rs.lib.render.BaseTexture;
import rs.lib.render.IntRect;
import rs.lib.render.TextureRegion;
import rs.lib.util.CoreUtil;

public class SplitRegion {
	public static String VERTICAL = "vertical";
	public static String HORIZONTAL = "horizontal";
	
	private String direction;
	private float splitSize;
	private float remainderSize;
	private TextureRegion region;
	private TextureRegion firstRegion;
	private TextureRegion secondRegion;
	private TextureRegion remainderRegion;
	
	public SplitRegion(TextureRegion region, float splitSize, float remainderSize) {
		this(region, splitSize, remainderSize, SplitRegion.HORIZONTAL);
	}
	
	public SplitRegion(TextureRegion region, float splitSize, float remainderSize, String direction) {
		// Converts to texture units; e.g. with scale 2, a splitSize of 20 becomes 10. The stored
		// splitSize and the computed remainderSize field are therefore both in texture units.
		splitSize = splitSize / region.getTexture().scale;
		remainderSize = remainderSize / region.getTexture().scale;

		this.region = region;
		this.splitSize = splitSize;
		this.direction = direction;
		
		IntRect bounds = region.getBounds();
		BaseTexture texture = region.getTexture();
		
		float x = bounds.x;
		float y = bounds.y;
		float w = bounds.width;
		float h = bounds.height;
		
		// Horizontal strips span the full height; e.g. x = 0, w = 100, split 10, second 30 gives
		// strips at x 0, 10 and 40, the last 60 wide, and getRemainderSize() then returns 60.
		if (CoreUtil.equalsNullSafe(direction, HORIZONTAL)) {
			IntRect b1 = new IntRect(x, y, splitSize, h);
			firstRegion = new TextureRegion(texture, b1);
			IntRect b2 = new IntRect(x + splitSize, y, remainderSize, h);
			secondRegion = new TextureRegion(texture, b2);
			this.remainderSize = w - (splitSize + remainderSize);
			IntRect b3 = new IntRect(x + splitSize + remainderSize, y, w - (splitSize + remainderSize), h);
            remainderRegion = new TextureRegion(texture, b3);
		} else if (CoreUtil.equalsNullSafe(direction, VERTICAL)) {
            IntRect b1 = new IntRect(x, y, w, splitSize);
            firstRegion = new TextureRegion(texture, b1);

			IntRect b2 = new IntRect(x, y + splitSize, w, remainderSize);
            secondRegion = new TextureRegion(texture, b2);

			this.remainderSize = h - (splitSize + remainderSize);
			IntRect b3 = new IntRect(x, y + splitSize + remainderSize, w, h - (splitSize + remainderSize));
            remainderRegion = new TextureRegion(texture, b3);
		}
	}
	
	public String getDirection() {
		return direction;
	}
	
	public TextureRegion getFirstRegion() {
		return firstRegion;
	}
	
	public float getSplitSize() {
		return splitSize;
	}
	
	public TextureRegion getRemainderRegion() {
		return remainderRegion;
	}
	
	public float getRemainderSize() {
		return remainderSize;
	}
	
	public TextureRegion getRegion() {
		return region;
	}
	
	public TextureRegion getSecondRegion() {
		return secondRegion;
	}
}
