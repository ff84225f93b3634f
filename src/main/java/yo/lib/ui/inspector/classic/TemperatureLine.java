/*
 * Shows the formatted temperature of the host's current weather in one text field using the host's
 * temperature font. The field is created on the first attach and reused. update sets the text and
 * then reapplies the host text colour and alpha, which onSchemeChange also does on its own.
 */
package yo.lib.ui.inspector.classic;

import rs.lib.font.TextField;
import rs.lib.render.DisplayObject;

import yo.lib.model.weather.WeatherUtil;

public class TemperatureLine extends TabletInspectorLine {
	private TextField myTxt;

	public TemperatureLine() {
	}

	@Override
	public void doAttach() {
		if (myTxt == null) {
			myTxt = new TextField(myHost.temperatureFontStyle);
		}
	}

	@Override
	public void doDetach() {

	}

	@Override
	public void update() {
		String text = WeatherUtil.formatTemperature(
				myHost.getMomentModel().weather, false);
		myTxt.setText(text);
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
