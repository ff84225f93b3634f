/*
 * Lays out one header row: a leading icon, a text field and an optional trailing image, mirrored
 * when the locale reads right to left. The text's maximum width is what is left after the padding,
 * the trailing image, one gap and the icon. The icon and text sit side by side and are vertically
 * centred, while the trailing image is centred in a slot of config.buttonSize at the far edge.
 */
package yo.app.view.hud2;

import rs.lib.locale.RsLocale;
import rs.lib.font.TextField;
import rs.lib.render.ImageSprite;
import rs.lib.ui2.ContentControl;
import rs.lib.ui2.UiManager;

public class ControlsLayout extends ContentControl {
	public ImageSprite iconView;
	public TextField textView;
	public ImageSprite rightView;
	private final HeaderBar config;

	
	public ControlsLayout(HeaderBar headerViewConfig) {
		super(null);
		this.config = headerViewConfig;
	}

	@Override
	protected void doContentLayout() {
		boolean rtl = RsLocale.rightToLeft;

		UiManager uim = stage.getUiManager();
		float density = uim.scale;
		// The gap is 8 scaled units, so at scale 2 it is 16 px.
		float gap = 8 * density;

		float availW = getWidth() - paddingLeft;
		float dx = rtl ? -paddingLeft : paddingLeft;

		if (rightView != null) availW -= rightView.getWidth();

		float textW = availW - gap;
		
		ImageSprite iconView = this.iconView;

		textW -=  iconView.getWidth();
		// Example: width 300, padding 16, trailing image 24, gap 16 and icon 24 give a text max
		// width of 300-16-24-16-24 = 220.
		textView.setMaxWidth(textW);
		

		float centerY = getHeight() / 2;

		if (rtl) dx -= iconView.getWidth();
		iconView.setX(dx);
		iconView.setY(centerY - iconView.getHeight() / 2);

		dx = rtl ? (dx - gap) : (dx + iconView.getWidth() + gap);
		textView.setX(rtl ? (dx - textView.getTextWidth()) : dx);

		textView.setY(centerY - textView.getTextHeight() / 2);

		if (rightView != null) {
			ImageSprite rightView = this.rightView;
			// Example: width 300, buttonSize 48 and image width 24 give 300-24-12 = 264, which
			// centres the image in the last 48 px.
			dx = getWidth() - config.buttonSize / 2 - rightView.getWidth() / 2;
			rightView.setX(rtl ? (-getWidth() + config.buttonSize / 2 - rightView.getWidth() / 2) : dx);
			rightView.setY(centerY - rightView.getHeight() / 2);
		}
	}
}
