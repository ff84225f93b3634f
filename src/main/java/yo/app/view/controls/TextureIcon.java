package yo.app.view.controls;

import rs.lib.render.ImageSprite;
import rs.lib.ui2.Container;

/**
 * Refresh icon in a circle. The widget styler hands it both sprites; it shows them centred on one
 * another and takes the circle's size.
 */
public class TextureIcon extends Container {
	public ImageSprite circleIcon;
	public ImageSprite refreshIcon;

	@Override
	protected void doLayout() {
		if (circleIcon == null || refreshIcon == null) return;
		if (circleIcon.parent == null) addChild(circleIcon);
		if (refreshIcon.parent == null) addChild(refreshIcon);
		float w = circleIcon.getWidth();
		float h = circleIcon.getHeight();
		setSizeInternal(w, h, false);
		refreshIcon.setX((w - refreshIcon.getWidth()) / 2);
		refreshIcon.setY((h - refreshIcon.getHeight()) / 2);
	}
}
