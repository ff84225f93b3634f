/*
 * Draws a region split into start, middle and end cells along one direction. The middle stretches
 * along that direction to fill the size, and all three cells stretch across it. The constructor
 * measures the middle in unscaled source pixels, then calls setSize with the scaled bounds, which
 * runs layout. A direction that is neither horizontal nor vertical leaves middleSize at zero, and
 * layout then changes nothing.
 */
package rs.lib.ui3;

import rs.lib.atlas.SplitRegion;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.ImageSprite;
import rs.lib.render.IntRect;
import rs.lib.util.CoreUtil;

public class ThreePartImage extends Stripe {
	private float scale = 1;
	private SplitRegion spec;
	private DisplayObjectContainer startCell;
	private DisplayObjectContainer endCell;
	private DisplayObjectContainer middleCell;
	private float middleSize;
	public ThreePartImage (SplitRegion spec) {
		this(spec, 1);
	}
	
	public ThreePartImage (SplitRegion spec, float scale) {
		this.spec = spec;
		this.scale = scale;
		startCell = new ImageSprite(spec.getFirstRegion());
		endCell = new ImageSprite(spec.getRemainderRegion());
		middleCell = new ImageSprite(spec.getSecondRegion());
		addChild(startCell);
		addChild(endCell);
		addChild(middleCell);
		float ss = spec.getSplitSize();
		float rs = spec.getRemainderSize();
		IntRect r = spec.getRegion().getBounds();
		if (CoreUtil.equalsNullSafe(spec.getDirection(), SplitRegion.HORIZONTAL)) {
			// The middle is what the split and remainder sizes leave of the region.
			middleSize = r.width - ss - rs;
			endCell.setX(middleSize + ss);
			middleCell.setX(ss);
		}
		else
		if (CoreUtil.equalsNullSafe(spec.getDirection(), SplitRegion.VERTICAL)) {
			middleSize = r.height - ss - rs;
			endCell.setY(middleSize + ss);
			middleCell.setY(ss);
		}
		setSize(r.width * scale, r.height * scale);
	}

	@Override
	protected void layout() {
		IntRect r = spec.getRegion().getBounds();
		float sx;
		float sy;
		if (CoreUtil.equalsNullSafe(spec.getDirection(), SplitRegion.HORIZONTAL)) {
			float ss = spec.getSplitSize() * scale;
			float rs = spec.getRemainderSize() * scale;
			// Across the direction, every cell scales by the ratio of the current height to the
			// scaled region height.
			float sh = height/(r.height * scale);
			sy = sh;
			startCell.setScaleX(1 * scale);
			startCell.setScaleY(sy * scale);
			middleCell.setX(ss);
			// A region 100 wide with split 10 and remainder 10 at scale 1 gives a middle of 80. At
			// width 200 the middle must cover 180, a factor of 2.25, and the end cell sits at 190.
			sx = (width - ss - rs)/(middleSize * scale);
			middleCell.setScaleX(sx * scale);
			middleCell.setScaleY(sh * scale);
			endCell.setX(width - rs);
			endCell.setScaleX(1 * scale);
			endCell.setScaleY(sh * scale);
		}
		else
		if (CoreUtil.equalsNullSafe(spec.getDirection(), SplitRegion.VERTICAL)) {
			float ss = spec.getSplitSize() * scale;
			float rs = spec.getRemainderSize() * scale;
			sx = width/(r.width * scale);
			startCell.setScaleX(sx * scale);
			startCell.setScaleY(1 * scale);
			middleCell.setY(ss);
			middleCell.setScaleX(sx * scale);
			sy = (height - ss - rs)/(middleSize * scale);
			middleCell.setScaleY(sy * scale);
			endCell.setY(height - rs);
			endCell.setScaleX(sx * scale);
			endCell.setScaleY(1 * scale);
		}
	}
}
