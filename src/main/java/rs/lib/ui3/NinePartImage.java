/*
 * Draws a nine-slice image that keeps its four corners at the given scale. The top and bottom
 * edges stretch horizontally, the left and right edges vertically, and the center both ways, to
 * fill the Stripe's width and height. The constructor builds the nine sprites and scales the
 * source size and insets once. Layout runs only when a Stripe size setter is called.
 */
package rs.lib.ui3;

import rs.lib.atlas.NineSliceGrid;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.ImageSprite;
import rs.lib.render.IntRect;

public class NinePartImage extends Stripe {
	private float scale = 1;
	private DisplayObjectContainer topLeft;
	private DisplayObjectContainer topMiddle;
	private DisplayObjectContainer topRight;
	private DisplayObjectContainer middleLeft;
	private DisplayObjectContainer middleCenter;
	private DisplayObjectContainer middleRight;
	private DisplayObjectContainer bottomLeft;
	private DisplayObjectContainer bottomMiddle;
	private DisplayObjectContainer bottomRight;
	private float sourceWidth;
	private float sourceHeight;

	/**
	 * x and y are the left and top border sizes, and width and height are the size of the
	 * stretchable middle, all already multiplied by scale.
	 */
	private IntRect borders;

	public NinePartImage (NineSliceGrid grid) {
		this(grid, 1);
	}
	
	public NinePartImage (NineSliceGrid grid, float scale) {
		this.scale = scale;
		topLeft = new ImageSprite(grid.getTopLeft());
		topMiddle = new ImageSprite(grid.getTopCenter());
		topRight = new ImageSprite(grid.getTopRight());
		middleLeft = new ImageSprite(grid.getMiddleLeft());
		middleCenter = new ImageSprite(grid.getMiddleCenter());
		middleCenter.name = "middleCenter";
		middleRight = new ImageSprite(grid.getMiddleRight());
		bottomLeft = new ImageSprite(grid.getBottomLeft());
		bottomMiddle = new ImageSprite(grid.getBottomCenter());
		bottomRight = new ImageSprite(grid.getBottomRight());
		IntRect rect = grid.getRegion().getBounds();
		sourceWidth = rect.width * scale;
		sourceHeight = rect.height * scale;
		addChild(topLeft);
		addChild(topMiddle);
		addChild(topRight);
		addChild(middleLeft);
		addChild(middleCenter);
		addChild(middleRight);
		addChild(bottomLeft);
		addChild(bottomMiddle);
		addChild(bottomRight);
		IntRect insets = grid.getInsets();
		borders = new IntRect(insets.x * scale, insets.y * scale, insets.width * scale, insets.height * scale);
	}
	
	@Override
	protected void layout() {
		IntRect borders = this.borders;
		// Take a source 30 wide with a left border of 10 and a middle of 10 at scale 1, and a
		// target of 100. The middle must cover 100 - 20 = 80, a factor of 8, and the right column
		// of 30 - 20 = 10 starts at 90.
		float targetMiddleWidth = width - (sourceWidth - borders.width);
		float targetMiddleHeight = height - (sourceHeight - borders.height);
		float stretchWidth = targetMiddleWidth/borders.width;
		float stretchHeight = targetMiddleHeight/borders.height;
		float rightWidth = sourceWidth - (borders.x + borders.width);
		topLeft.setScaleX(1 * scale);
		topLeft.setScaleY(1 * scale);
		topMiddle.setX(borders.x);
		// The stretch factor is relative to the scaled middle, so it is multiplied by scale again
		// to size the sprite.
		topMiddle.setScaleX(stretchWidth * scale);
		topMiddle.setScaleY(1 * scale);
		topRight.setX(width - rightWidth);
		topRight.setScaleX(1 * scale);
		topRight.setScaleY(1 * scale);
		middleLeft.setY(borders.y);
		middleLeft.setScaleX(1 * scale);
		middleLeft.setScaleY(stretchHeight * scale);
		middleCenter.setX(borders.x);
		middleCenter.setY(borders.y);
		middleCenter.setScaleX(stretchWidth * scale);
		middleCenter.setScaleY(stretchHeight * scale);
		middleRight.setX(width - rightWidth);
		middleRight.setY(borders.y);
		middleRight.setScaleX(1 * scale);
		middleRight.setScaleY((stretchHeight * scale));
		// The bottom row starts at the target height minus the bottom border height.
		float y = height - (sourceHeight - (borders.y + borders.height));
		bottomLeft.setX(0);
		bottomLeft.setY(y);
		bottomLeft.setScaleX(1 * scale);
		bottomLeft.setScaleY(1 * scale);
		bottomMiddle.setY(y);
		bottomMiddle.setX(borders.x);
		bottomMiddle.setScaleX(stretchWidth * scale);
		bottomMiddle.setScaleY(1 * scale);
		bottomRight.setX(width - rightWidth);
		bottomRight.setY(y);
		bottomRight.setScaleX(1 * scale);
		bottomRight.setScaleY(1 * scale);
	}
	
}
