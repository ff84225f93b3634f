/*
 * Shows the translated "Water" title followed by the formatted swimming temperature, in one text
 * field built on the first attach. update hides the field when there is no weather or the swimming
 * temperature isn't provided. The text is set before the visibility changes, so a hidden field
 * keeps its last text. Colours follow the host text colour and alpha.
 */
package yo.lib.ui.inspector.classic;

import rs.lib.font.TextField;
import rs.lib.locale.RsLocale;
import rs.lib.render.DisplayObject;

import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;
import yo.lib.model.yodata.YoNumber;

public class WaterLine extends TabletInspectorLine {
	private TextField myTxt;

	public WaterLine() {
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
		Weather weather = myHost.getMomentModel().weather;
		boolean visible = weather.have
				&& weather.water.swimmingTemperature.isProvided();
		if (visible) {
			String text = RsLocale.translate("Water");
			YoNumber temperature = weather.water.swimmingTemperature;
			text += " "
					+ WeatherUtil.formatTemperature(weather, temperature, false,
							false);
			myTxt.setText(text);
		}
		// Visibility is applied after the text so a field that becomes visible already shows the
		// new value.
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
