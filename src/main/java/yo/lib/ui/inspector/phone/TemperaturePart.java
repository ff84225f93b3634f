/*
 * Shows the current temperature in the host's large temperature font. The text is refreshed on
 * update, and colours are applied on update and on scheme change.
 */
package yo.lib.ui.inspector.phone;

import rs.lib.font.TextField;
import rs.lib.render.DisplayObject;

import yo.lib.model.weather.WeatherUtil;

public class TemperaturePart extends PhoneInspectorPart {
	public TextField myTxt;
	
	@Override
	public void doAttach() {
		if (myTxt == null) {
			// Uses the host's temperature font style rather than createSimpleTextField, so it is
			// sized differently from the other text parts.
			myTxt = new TextField(myHost.temperatureFontStyle);
		}
	}
	
	@Override
	public void doDetach() {

	}

	@Override
	public void update() {
		// The false argument is passed through to WeatherUtil unchanged.
		String t = WeatherUtil.formatTemperature(myHost.getMomentModel().weather, false);
		myTxt.setText(t);
		updateColor();
	}
	

	@Override
	public void onSchemeChange() {
		updateColor();
	}

	private void updateColor() {
		myTxt.setColor(myHost.getTextColor());
		myTxt.setAlpha(myHost.getTextAlpha());
	}
	
	@Override
	public DisplayObject getView() {
		return myTxt;
	}

}
