/*
 * Holds one solid-colored rectangle that is resized to the container's width and height on each
 * validation, so the container's size fully controls its look.
 */
package yo.lib.effects.water;

import rs.lib.render.ColorRect;
import rs.lib.ui3.ValidatedContainer;

public class WaterSheet extends ValidatedContainer {
	private ColorRect myQuad;

	public WaterSheet() {
		myQuad = new ColorRect();
		myQuad.setColor(0x007da8);
		myQuad.name = "body_mc";
		addChild(myQuad);
	}
	
	@Override
	protected void doValidate() {
		myQuad.setWidth(getWidth());
		myQuad.setHeight(getHeight());
	}
	
	/**
	 * Get quad
	 * @return
	 */
	public ColorRect getQuad() {
		return myQuad;
	}

}
