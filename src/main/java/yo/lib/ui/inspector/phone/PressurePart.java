/*
 * Shows the current pressure as text with a small arrow that tilts by the pressure trend. doAttach
 * builds the panel, text field and arrow once, so it must run before update or updateColor touch
 * them. update reads the host's moment weather, writes "Pressure <value>" or "Pressure ?", picks
 * the arrow angle and tint from the trend, then calls updateColor. The arrow colour and alpha live
 * in fields, so a later onSchemeChange reapplies the values update chose.
 */
package yo.lib.ui.inspector.phone;

import rs.lib.Log2;
import rs.lib.locale.RsLocale;
import rs.lib.render.DisplayObject;
import rs.lib.render.ImageSprite;
import rs.lib.render.Stage;
import rs.lib.font.TextField;
import rs.lib.ui2.Panel;
import rs.lib.ui2.layout.TextStyle;

import yo.lib.YoApp;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Pressure;
import yo.lib.model.weather.model.Weather;
import yo.lib.ui.ArrowControl;

public class PressurePart extends PhoneInspectorPart {
	private TextField myTxt;
	private int myArrowColor = 0xffffff;
	private float myArrowAlpha = 1;
	private ArrowControl myArrow;
	private Panel myContainer;
	/**
	 * Thresholds are compared with the absolute trend: RISING is about 0.233 and RISING_RAPIDLY
	 * about 0.667. The ANGLE_ constants are degrees of tilt used by findArrowAngle.
	 */
	public static float RISING = 7.0f / 30.0f;
	public static float RISING_RAPIDLY = 20.0f / 30.0f;
	public static float ANGLE_RISING = 25;
	public static float ANGLE_RISING_RAPIDLY = 70;

	public PressurePart() {
	}

	@Override
	public DisplayObject getView() {
		return myContainer;
	}

	@Override
	public void doAttach() {
		if (myContainer == null) {
			float scale = Stage.getCurrent().getUiManager().density;
			TextStyle style = new TextStyle();
			style.setSize(2);
			myContainer = new Panel(style);
			myContainer.name = "pressure";

			YoApp app = YoApp.getInstance();
			ImageSprite arrowSprite = app.uiAtlas.createImage("arrow1");
			arrowSprite.filtering = 1;

			myTxt = myHost.createSimpleTextField("[pressure]");
			myContainer.addChild(myTxt);
			myArrow = new ArrowControl(arrowSprite);

			// The pivot is scaled by screen density, so at density 2 it is -5 on both axes.
			myArrow.setPivotX(-2.5f * scale);
			myArrow.setPivotY(-2.5f * scale);
			myContainer.addChild(myArrow);
		}
	}

	@Override
	public void doDetach() {

	}

	@Override
	public void update() {
		boolean arrowVisible = false;
		Weather weather = myHost.getMomentModel().weather;
		Pressure pressure = weather.pressure;
		String s = RsLocale.translate("Pressure") + " ";
		// Reset from the host on every update, so a red tint from an earlier rapid trend does not
		// stay once the trend calms down.
		myArrowColor = myHost.getTextColor();
		myArrowAlpha = myHost.getTextAlpha();
		if (pressure.error == null && weather.have) {
			s += WeatherUtil.formatPressureValue(weather);
			myArrowAlpha = 1;

			float trend = pressure.trend;
			if (!Float.isNaN(trend)) {
				// A trend beyond RISING_RAPIDLY in either direction tints the arrow red at alpha
				// 0.7. updateColor multiplies that alpha by the host text alpha.
				if (Math.abs(trend) > RISING_RAPIDLY) {
					myArrowColor = 0xfc5052;
					myArrowAlpha = 0.7f;
				}
				// findArrowAngle works in degrees, and setDirection is given radians.
				float angle = (float)(findArrowAngle(trend) * Math.PI / 180);
				myArrow.setDirection(angle);
				arrowVisible = true;
			}

		}
		else {
			s += "?";
		}

		myTxt.setText(s);
		myArrow.setVisible(arrowVisible);

		updateColor();
		myContainer.invalidate();
	}

	@Override
	public void onSchemeChange() {
		updateColor();
	}

	private void updateColor() {
		myTxt.setColor(myHost.getTextColor());
		myTxt.setAlpha(myHost.getTextAlpha());
		myArrow.getImage().setColor(myArrowColor);
		myArrow.getImage().setAlpha(myArrowAlpha * myHost.getTextAlpha());
	}

	/**
	 * Maps a trend to degrees as minus 90 plus a signed tilt, where a rising trend flips the tilt
	 * negative. For example, 0.5 keeps 25 and gives -115, 1.0 gives -160, -1.0 gives -20, and 0.1
	 * gives -90. NaN logs a warning and returns NaN.
	 */
	public static float findArrowAngle(float trend) {
		float a = Float.NaN;
		if (Float.isNaN(trend)) {
			Log2.warn("PressureArrow, trend is Float.NaN, trend=" + trend);
		}
		else {
			float d = ANGLE_RISING;
			if (Math.abs(trend) > RISING_RAPIDLY) {
				d = ANGLE_RISING_RAPIDLY;
			}
			else if (Math.abs(trend) > RISING) {

			}
			else {
				d = 0.0f;
			}
			if (trend > 0) {
				d = -d;
			}
			a = d - 90;
		}

		return a;
	}

}
