/*
 * Shows the translated "UV index" title followed by the integer index, in one text field created
 * on the first attach. update hides the field when there is no weather or the index isn't
 * provided. The text is only refreshed while the field is visible, so a hidden field keeps its
 * last text.
 */
package yo.lib.ui.inspector.classic;

import rs.lib.font.TextField;
import rs.lib.locale.RsLocale;
import rs.lib.render.DisplayObject;

import yo.lib.model.weather.model.Weather;

public class UvIndexLine extends TabletInspectorLine {
	private TextField myTxt;

	public UvIndexLine() {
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
		boolean visible = weather.have && weather.ultraVioletIndex.isProvided();
		myTxt.setVisible(visible);
		if (visible) {
			int index = weather.ultraVioletIndex.value;
			String text = RsLocale.translate("UV index");
			text += " " + index;
			myTxt.setText(text);
		}
		// Colours are reapplied even while hidden, so they already match the scheme when the field
		// reappears.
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
