/*
 * Shows the formatted visibility of the host's current weather in one text field, created on the
 * first attach and reused later. The field is hidden whenever there is no weather, and its text is
 * only refreshed while visible. Colours are reapplied on every update and on a scheme change.
 */
package yo.lib.ui.inspector.classic;

import rs.lib.font.TextField;
import rs.lib.render.DisplayObject;

import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;

public class VisibilityLine extends TabletInspectorLine {
	private TextField myTxt;

	public VisibilityLine() {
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
		boolean visible = weather.have;
		myTxt.setVisible(visible);
		if (visible) {
			String text = WeatherUtil.formatVisibility(weather);
			myTxt.setText(text);
		}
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
