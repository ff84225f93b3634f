/*
 * Base for images that resize to a set width and height: each setter stores the size and calls
 * layout, which subclasses must override. setWidth and setHeight skip layout when the value is
 * unchanged, while setSize always runs it.
 */
package rs.lib.ui3;

import rs.lib.render.DisplayObjectContainer;

public class Stripe extends DisplayObjectContainer {
	protected float width;
	protected float height;
	public void setSize(float w, float h) {
		width = w;
		height = h;
		layout();
	}
	
	protected void layout() {
		throw new RuntimeException("override SizeableImage.layout() method");
	}
	
	public void setWidth(float w) {
		if (width != w) {
			width = w;
			layout();
		}
	}
	
	public float getWidth() {
		return width;
	}
	
	public void setHeight(float h) {
		if (height != h) {
			height = h;
			layout();
		}
	}
	
	public float getHeight() {
		return height;
	}

	public float getStripeHeight() {
		return height;
	}
}
