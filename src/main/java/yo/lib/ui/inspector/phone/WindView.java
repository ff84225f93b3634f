/*
 * Holds the wind readout widgets and positions them. The speed text, arrow and state text sit in
 * one row, right-aligned, with the units text below the state text. WindPart writes the public
 * fields and toggles visibility, and doLayout places only the visible ones at fixed offsets in
 * density units. The height is always 24 density units.
 */
package yo.lib.ui.inspector.phone;

import rs.lib.font.TextField;
import rs.lib.render.ImageSprite;
import rs.lib.ui2.Container;

import yo.lib.YoApp;
import yo.lib.ui.ArrowControl;

public class WindView extends Container {
	public ArrowControl arrow;
	public TextField speedTxt;
	public TextField stateTxt;
	public TextField unitsTxt;
	private PhoneInspector myHost;
	
	public WindView(PhoneInspector host) {
		myHost = host;
		
		speedTxt = new TextField(host.windFontStyle);
		addChild(speedTxt);
		
		TextField tf;
		stateTxt = tf = new TextField(host.smallFontStyle);
		tf.alignOverride = 0;
		addChild(tf);

		unitsTxt = tf = new TextField(host.smallFontStyle);
		tf.alignOverride = 0;
		addChild(tf);
		
		YoApp app = YoApp.getInstance();
		ImageSprite arrowSprite = app.uiAtlas.createImage("arrow1");
		arrowSprite.filtering = 1;
		arrow = new ArrowControl(arrowSprite);
		// The starting direction is π/6 radians (30 degrees) until WindPart sets a real one.
		arrow.setDirection(0.5235988f);
		addChild(arrow);
	}
	
	@Override
	protected void doLayout() {
		
		float density = stage.getUiManager().density;
		float speedWidth = speedTxt.isVisible() ? speedTxt.getTextWidth() : 0;
		// The state column is at least 24 density units wide and gains 3 units plus the arrow
		// width when the arrow is shown.
		float stateWidth = stateTxt.isVisible() ? Math.max(stateTxt.getTextWidth(), 24 * density) + (arrow.isVisible() ? 3 * density + arrow.getWidth() : 0) : 0;
		float unitsWidth = unitsTxt.isVisible() ? unitsTxt.getTextWidth() : 0;
		// The starting x is chosen so the group ends at the right edge. For example, with density
		// 2, width 200, speed 30, state 40, arrow 20 and units 20, the state column is 66 and x is
		// 200 - (30 + 6 + 66) = 98.
		float x = getWidth() - (speedWidth + 3 * density + Math.max(stateWidth, unitsWidth));
		
		float h = 24 * density;
		
		
		TextField tf = speedTxt;
		if (tf.isVisible()) {
			tf.setX((float)Math.floor(x));
			tf.setY((float)Math.floor(density));
			x += tf.getTextWidth() + 2 * density;
		}


		ArrowControl arrow = this.arrow;
		if (arrow.isVisible()) {
			arrow.setX((float)Math.floor(x + density));
			// Moves x past the arrow plus three density units of gap, one before it and two after
			// it.
			x = x + density + (arrow.getWidth() + density + density);
			arrow.setY((float)Math.floor(density));
		}
		
		float y = density;
		tf = stateTxt;
		if (tf.isVisible()) {
			tf.setX((float)Math.floor(x));
			tf.setY((float)Math.floor(y));
			// The units row starts just below the state text. This is an assignment, not an
			// addition, because y began at density.
			y = tf.getTextHeight() + density;
		}

		// Units line up under the state text, just right of the speed
		float unitsX = speedTxt.getX() + speedTxt.getTextWidth() + 3 * density;

		tf = unitsTxt;
		if (tf.isVisible()) {
			tf.setX((float)Math.floor(unitsX));
			tf.setY((float)Math.floor(y));
			y += tf.getTextHeight();
		}

		// The height is fixed at 24 density units whatever the stacked text heights add up to.
		setHeight(h);
	}

}
