/*
 * Shows formatted humidity while the moment model has weather and hides itself otherwise, so the
 * host's flow layout closes the gap.
 */
package yo.lib.ui.inspector.classic;

import rs.lib.font.TextField;
import rs.lib.render.DisplayObject;

import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;

public class HumidityLine extends TabletInspectorLine {
	
	private TextField myTxt;
	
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
		boolean have = w.have;
		
		if (have) {
			String value = WeatherUtil.formatHumidity(w);
			myTxt.setText(value);
		}
		
		myTxt.setVisible(have);

		updateColor();
	}
	
	@Override
	public void onSchemeChange() {
		updateColor();
	}
	
	/**
	 * Shared by update and scheme changes so both paths apply the host's current colour and alpha.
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
