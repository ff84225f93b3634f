package yo.lib.ui.inspector.phone;

import rs.lib.font.TextField;
import rs.lib.locale.RsLocale;
import rs.lib.render.DisplayObject;

import yo.lib.model.weather.model.Weather;

/**
 * Shows "UV index N" only when weather is present and the UV index is provided, and hides the text
 * field otherwise.
 */
public class UvIndexPart extends PhoneInspectorPart {
	private TextField myTxt;

	@Override
	public void doAttach() {
		if (myTxt == null) {
			myTxt = myHost.createSimpleTextField("[uvIndex]");
		}
	}

	@Override
	public void doDetach() {

	}

	@Override
	public void update() {
		Weather weather = myHost.getMomentModel().weather;
		// Both conditions must hold. When the field is hidden its text is left as it was and only
		// its visibility changes.
		boolean visible = weather.have && weather.ultraVioletIndex.isProvided();
		myTxt.setVisible(visible);
		if (visible) {
			// The value is appended as a plain integer after the translated label, for example "UV
			// index 5".
			int uvIndexValue = weather.ultraVioletIndex.value;
			String s = RsLocale.translate("UV index") + " "
					+ uvIndexValue;
			myTxt.setText(s);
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
