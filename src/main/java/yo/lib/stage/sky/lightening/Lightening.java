/*
 * Wraps one image sprite in a display container, keeping the sprite reachable for size checks.
 */
package yo.lib.stage.sky.lightening;

import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.ImageSprite;

public class Lightening extends DisplayObjectContainer {
	private ImageSprite myBody;

	public Lightening(ImageSprite image) {
		myBody = image;
		addChild(image);
	}
	
	public ImageSprite getBody() {
		return myBody;
	}
}
