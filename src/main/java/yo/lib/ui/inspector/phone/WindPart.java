package yo.lib.ui.inspector.phone;

import rs.lib.locale.RsLocale;
import rs.lib.render.DisplayObject;
import rs.lib.unit.UnitSystems;
import rs.lib.unit.UnitText;

import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;
import yo.lib.model.weather.model.Wind;

/**
 * Fills a WindView from the host's moment weather. update takes one of four paths. With a wind
 * error or no weather, all three texts and the arrow are hidden. Calm wind shows only "Calm". A
 * variable direction shows only "Variable". Otherwise the arrow is rotated, and the speed, units
 * and compass direction texts are all shown. The arrow is visible only on that last path. Each
 * update ends by recolouring and invalidating the view so it lays out again.
 */
public class WindPart extends PhoneInspectorPart {
	public WindView myView;
	
	public WindPart() {

	}

	@Override
	public DisplayObject getView() {
		return myView;
	}

	@Override
	public void doAttach() {
		if (myView == null) {
			myView = new WindView(myHost);
		}
	}

	@Override
	public void doDetach() {

	}
	
	@Override
	public void onSchemeChange() {
		updateColor();
	}

	@Override
	public void update() {
		Weather weather = myHost.getMomentModel().weather;
		boolean visible = false;
		Wind wind = weather.wind;
		float speed = wind.speed.getValue();
		// Wind speed is read before this check but used only on the non-calm path.
		if (wind.error == null && weather.have) {
			myView.stateTxt.setVisible(true);
			if (wind.speed.calm) {
				myView.speedTxt.setVisible(false);
				myView.unitsTxt.setVisible(false);
				myView.stateTxt.setText(RsLocale.translate("Calm"));
				
			} else {
				String speedStr = UnitSystems.getInstance().formatValue("wind_speed", Math.abs(speed), false);
				float gustsSpeed = wind.gustsSpeed.getValue();
				// Adds a gust range only when gusts differ from speed by more than 0.01 and format
				// to a different string. For example, speed 5 and gusts 8 give "5-8", while 5.0
				// and 5.004 keep "5".
				if (!Float.isNaN(gustsSpeed) && Math.abs(Math.abs(speed) - Math.abs(gustsSpeed)) > 0.01) {
					String s = UnitSystems.getInstance().formatValue("wind_speed", Math.abs(gustsSpeed), false);
					if (s != null && !s.equals(speedStr)) {
						speedStr += "-" + s;
					}
				}
				String postfix = UnitSystems.getInstance().getSystem().getPostfix("wind_speed");
				
				if (wind.direction.variable) {
					myView.speedTxt.setVisible(false);
					myView.unitsTxt.setVisible(false);
					myView.stateTxt.setText(RsLocale.translate("Variable"));
				} else {

					float angle = wind.direction.getValue();
					// The direction arrives in degrees and is converted to radians for the arrow.
					myView.arrow.setDirection((float)(angle * Math.PI / 180));
					visible = true;
					myView.unitsTxt.setText(UnitText.getPostfix(postfix));
					myView.unitsTxt.setVisible(visible);
					myView.stateTxt.setText(WeatherUtil.formatWindDirection(angle, true, false));
					myView.speedTxt.setText(speedStr);
					myView.speedTxt.setVisible(true);
				}
			}
		} else {
			myView.speedTxt.setVisible(false);
			myView.stateTxt.setVisible(false);
			myView.unitsTxt.setVisible(false);
		}
		myView.arrow.setVisible(visible);
		updateColor();
		myView.invalidate();
	}



	private void updateColor() {
		int textColor = myHost.getTextColor();
		float textAlpha = myHost.getTextAlpha();
		// The arrow is always drawn white, with only its alpha following the host text alpha.
		myView.arrow.getImage().setColor(0xffffff);
		myView.arrow.getImage().setAlpha(textAlpha);
		myView.speedTxt.setColor(textColor);
		myView.speedTxt.setAlpha(textAlpha);
		myView.stateTxt.setColor(textColor);
		myView.stateTxt.setAlpha(textAlpha);
		myView.unitsTxt.setColor(textColor);
		myView.unitsTxt.setAlpha(textAlpha);
	}

}
