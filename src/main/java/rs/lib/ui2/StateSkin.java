package rs.lib.ui2;

import rs.lib.render.DisplayObject;

/**
 * A control's skin that goes from its start (normal) look to its end (pressed) look; a
 * HighlightSkin with the calls that the skins use.
 */
public class StateSkin extends HighlightSkin {

	public StateSkin() {
		super();
	}

	public StateSkin(DisplayObject display) {
		super(display);
	}

	/**
	 * Start maps to the normal state and end to the pressed state, for alphas, colours and
	 * bindings alike.
	 */
	public void setStartAlpha(float value) {
		setNormalAlpha(value);
	}

	public void setEndAlpha(float value) {
		setPressedAlpha(value);
	}

	public void bindStartAlpha(String name) {
		setNormalAlphaStyle(name);
	}

	public void bindStartColor(String name) {
		setNormalColorStyle(name);
	}

	public void bindEndAlpha(String name) {
		setPressedAlphaStyle(name);
	}

	public void bindEndColor(String name) {
		setPressedColorStyle(name);
	}

	public void setStartColor(int value) {
		setNormalColor(value);
	}

	public void setEndColor(int value) {
		setPressedColor(value);
	}
}
