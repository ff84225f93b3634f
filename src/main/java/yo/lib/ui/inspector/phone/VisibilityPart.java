/*
 * Shows the visibility distance as text formatted by WeatherUtil from the host's moment weather.
 * The field is refreshed and recoloured on update, and recoloured alone on scheme change.
 */
package yo.lib.ui.inspector.phone;

import rs.lib.font.TextField;
import rs.lib.render.DisplayObject;

import yo.lib.model.weather.WeatherUtil;

public class VisibilityPart extends PhoneInspectorPart {
	private TextField myTxt;

	@Override
	public void doAttach() {
		if (myTxt == null) {
			myTxt = myHost.createSimpleTextField("[visibility]");
		}
	}

	@Override
	public void doDetach() {

	}

	@Override
	public void update() {
		String text = WeatherUtil.formatVisibility(myHost.getMomentModel().weather);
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
