package yo.app.view.hud2;

import rs.lib.font.TextField;
import rs.lib.locale.RsLocale;
import rs.lib.render.ColorRect;
import rs.lib.render.ImageSprite;
import rs.lib.ui2.ContentControl;
import rs.lib.ui2.HighlightSkin;

/**
 * The header's location button: the geo-location arrow inside the left padding, the location
 * name after it and, when present, the search icon in a button-wide slot at the far end. Under
 * right-to-left locales the row is mirrored using negative x. LocationButtonController fills it.
 */
public class LocationButton extends ContentControl {
	public ImageSprite arrowIcon;
	public TextField label;
	public ImageSprite searchIcon;
	private final HeaderBar header;

	public LocationButton(HeaderBar header) {
		super(null);
		this.header = header;
		// the first start pulses it (LocationButtonController.enterInitialSearch)
		HighlightSkin skin = new HighlightSkin(new ColorRect());
		skin.setNormalAlphaStyle("backgroundAlpha");
		skin.setNormalColorStyle("backgroundColor");
		setDefaultSkin(skin);
	}

	@Override
	protected void doContentLayout() {
		boolean rtl = RsLocale.rightToLeft;
		float width = getWidth();
		float centerY = getHeight() / 2;

		if (arrowIcon != null) {
			// Centers the arrow in the left padding: padding 40 and arrow 16 give x = 12.
			float x = (paddingLeft - arrowIcon.getWidth()) / 2;
			// Right-to-left mirrors around x = 0, so the icon's right edge lands at -x.
			arrowIcon.setX(rtl ? -x - arrowIcon.getWidth() : x);
			arrowIcon.setY(centerY - arrowIcon.getHeight() / 2);
		}
		if (label != null) {
			// Under right-to-left the label ends at -paddingLeft, the mirror of its left-to-right
			// start.
			label.setX(rtl ? -paddingLeft - label.getWidth() : paddingLeft);
			label.setY(centerY - label.getHeight() / 2);
		}
		if (searchIcon != null) {
			// Centers the icon in a buttonSize slot at the right end: width 300, buttonSize 48 and
			// icon 24 give x = 264.
			float x = width - header.buttonSize / 2 - searchIcon.getWidth() / 2;
			searchIcon.setX(rtl ? -x - searchIcon.getWidth() : x);
			searchIcon.setY(centerY - searchIcon.getHeight() / 2);
		}
	}
}
