/*
 * Shows the water swimming temperature as "Water <temperature>", or hides the line when weather is
 * absent or no water temperature is provided.
 */
package yo.lib.ui.inspector.phone;

import rs.lib.font.TextField;
import rs.lib.locale.RsLocale;
import rs.lib.render.DisplayObject;

import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;
import yo.lib.model.yodata.YoNumber;

public class WaterPart extends PhoneInspectorPart {
	private TextField myTxt;

	@Override
	public void doAttach() {
		if (myTxt == null) {
			myTxt = myHost.createSimpleTextField("[water]");
		}
	}

	@Override
	public void doDetach() {

	}

	@Override
	public void update() {
		Weather weather = myHost.getMomentModel().weather;
		// Read before the visibility check. It is only formatted when the check passes.
		YoNumber value = weather.water.swimmingTemperature;
		boolean visible = weather.have && weather.water.swimmingTemperature.isProvided();
		// When the line is hidden the old text stays in the field, and only the visibility flag
		// below changes.
		if (visible) {
			String s = RsLocale.translate("Water") + " "
					+ WeatherUtil.formatTemperature(weather, value, false, false);
			myTxt.setText(s);
	}
		myTxt.setVisible(visible);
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
