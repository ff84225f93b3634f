/*
 * Shows the weather's text description and hides the line when the model has no weather, so it
 * takes no row in the host's flow.
 */
package yo.lib.ui.inspector.classic;

import rs.lib.font.TextField;
import rs.lib.render.DisplayObject;

import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.SkyDescription;
import yo.lib.model.weather.model.Weather;

public class DescriptionLine extends TabletInspectorLine {

	private TextField myTxt;
	
	public DescriptionLine() {
		
	}
	
	@Override
	public void doAttach() {
		if (myTxt == null) {
			myTxt = new TextField(myHost.fontStyle);
			myTxt.alignOverride = 0;
		}
	}

	@Override
	public void doDetach() {
		
	}
	
	@Override
	public void update() {
		Weather w = myHost.getMomentModel().weather;
		SkyDescription d = w.sky.description;
		boolean have = w.have;
		
		// Without weather the previous text stays in the field, but the field is hidden.
		if (have) {
			String s = WeatherUtil.formatDescription(w);
			myTxt.setText(s);
		}
		
		myTxt.setVisible(have);
		
		updateColor();
	}

	@Override
	public void onSchemeChange() {
		updateColor();
	}
	
	/**
	 * Colour and alpha follow the host's scheme, shared by update and scheme changes.
	 */
	private void updateColor() {
		myTxt.setColor(myHost.getTextColor());
		myTxt.setAlpha(myHost.getTextAlpha());
	}

	@Override
	public DisplayObject getView() {
		return myTxt;
	}

}
