package rs.lib.ui2;

import rs.lib.event.Signal;
import rs.lib.render.DisplayObject;
import rs.lib.render.ImageSprite;

/**
 * The in-stage button with an icon and a label; it works as IconLabelButton, with the calls that
 * the panels and skins make on it.
 */
public class Button extends IconLabelButton {
	/** The press signal under the names that part of the code uses. */
	public Signal clickSignal = onPressed;
	/**
	 * All four aliases hold the same Signal object as onPressed at construction; reassigning one
	 * later does not move the others.
	 */
	public Signal clickEvent = onPressed;
	public Signal actionSignal = onPressed;
	public Signal onClick = onPressed;

	/**
	 * setEnabled and setClickable do the same thing: both change only whether the button is
	 * interactive.
	 */
	public void setEnabled(boolean value) {
		setButtonInteractive(value);
	}

	public void setClickable(boolean value) {
		setButtonInteractive(value);
	}

	public void setSkin(DisplayObject skin) {
		setNormalSkin(skin);
	}

	public void setImage(ImageSprite image) {
		setIcon(image);
	}

	public void bindAlphaProperty(String name) {
		setAlphaStyle(name);
	}

	public void bindColorProperty(String name) {
		setColorStyle(name);
	}

	public void setLeftPadding(float value) {
		setPaddingLeft(value);
	}

	public void setTopPadding(float value) {
		setPaddingTop(value);
	}

	public void setRightPadding(float value) {
		setPaddingRight(value);
	}

	public void setBottomPadding(float value) {
		setPaddingBottom(value);
	}
}
