/*
 * Holds an image sprite centred in a square container sized to the image's larger side, pivoted at
 * its middle so that rotating it turns it in place.
 */
package yo.lib.ui;

import rs.lib.render.ImageSprite;
import rs.lib.ui2.Container;

public class ArrowControl extends Container {
	private ImageSprite myImage;
	
	public ArrowControl(ImageSprite imageSprite) {
		myImage = imageSprite;
		float size = Math.max(myImage.getWidth(), myImage.getHeight());
		setSize(size, size);
		myImage.setPivotX((float)Math.floor(myImage.getWidth()/2/myImage.getScaleX()));
		myImage.setPivotY((float)Math.floor(myImage.getHeight()/2/myImage.getScaleY()));
		myImage.setX((float)Math.floor(size/2));
		myImage.setY((float)Math.floor(size/2));
		addChild(myImage);
	}

	public void setDirection(float radians) {
		// Adds pi, so an input of 0 points the image opposite to the way it is drawn.
		myImage.setRotation((float)(radians + Math.PI));
	}
	public ImageSprite getImage() {
		return myImage;
	}

}
