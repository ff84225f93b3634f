package rs.lib.ui2;

import rs.lib.render.DisplayObject;

/**
 * A control's background shape whose alpha and colour follow the named UiManager properties; a
 * HighlightSkin with the property calls that the views use.
 */
public class Skin extends HighlightSkin {

	public Skin(DisplayObject display) {
		super(display);
	}

	/**
	 * Only the normal state is bound; the pressed look is left as HighlightSkin has it.
	 */
	public void setAlphaProperty(String name) {
		setNormalAlphaStyle(name);
	}

	public void setColorProperty(String name) {
		setNormalColorStyle(name);
	}
}
