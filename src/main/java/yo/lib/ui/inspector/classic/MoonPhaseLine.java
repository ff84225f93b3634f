/*
 * Shows the moon phase as a translated label with a percentage, followed by an arrow whose
 * direction depends on whether the moon is growing. Text and arrow share one horizontal layout
 * container, built on first attach and recoloured as a whole.
 */
package yo.lib.ui.inspector.classic;

import rs.lib.font.TextField;
import rs.lib.locale.RsLocale;
import rs.lib.render.DisplayObject;
import rs.lib.render.ImageSprite;
import rs.lib.ui2.LayoutContainer;
import rs.lib.ui2.layout.HorizontalLayout;

import yo.lib.YoApp;
import yo.lib.ui.ArrowControl;

public class MoonPhaseLine extends TabletInspectorLine {
	
	/**
	 * Arrow angles in degrees; update converts them to radians, e.g. -155 * pi / 180 is about
	 * -2.705.
	 */
	public static float ANGLE_GROWING = -155;
	public static float ANGLE_SHRINKING = -25;
	private TextField myTxt;
	private ArrowControl myArrow;
	private LayoutContainer myContainer;
	
	@Override
	public void doAttach() {
		if (myContainer == null) {
			HorizontalLayout layout = new HorizontalLayout();
			layout.setAlign(2);
			myContainer = new LayoutContainer(layout);
			myContainer.name = "moonPhase";


			myTxt = new TextField(myHost.fontStyle);	
			myTxt.alignOverride = 0;
			myContainer.addChild(myTxt);

			ImageSprite arrowSprite = YoApp.geti().uiAtlas.createImage("arrow1");
			arrowSprite.filtering = 1;
			myArrow = new ArrowControl(arrowSprite);
			myContainer.addChild(myArrow);
		}
	}

	@Override
	public void doDetach() {
		
	}
	
	@Override
	public void update() {		
		String text = RsLocale.translate("Moon Phase");
		// The phase fraction becomes a rounded percent, e.g. 0.473 gives "47%", appended after the
		// translated label and a space.
		String phase = Math.round(myHost.getMomentModel().day.getMoonPhase() * 100.0) + "%";
		String value = text + " " + phase;
		myTxt.setText(value);
		
		float angle = myHost.getMomentModel().day.isMoonGrowing() ? ANGLE_GROWING : ANGLE_SHRINKING;    	
		myArrow.setDirection((float)(angle * Math.PI / 180));
		// Invalidated because a change in text width shifts the arrow within the horizontal
		// layout.
		myContainer.invalidate();
		
		updateColor();
	}
	
	@Override
	public void onSchemeChange() {
		updateColor();
	}
	
	private void updateColor() {
		myContainer.setColor(myHost.getTextColor());
		myContainer.setAlpha(myHost.getTextAlpha());
	}

	@Override
	public DisplayObject getView() {
		return myContainer;
	}

}
