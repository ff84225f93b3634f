/*
 * Shows one inspector row with the translated pressure title, the formatted pressure value and an
 * arrow whose tilt and colour follow the pressure trend. doAttach builds the row once, on the
 * first attach, as a flow container holding a text field and an arrow, and later attaches reuse
 * it. update reads the host's moment weather and hides the row when there is no weather or the
 * error is skipped. Other errors become formatted error text; otherwise update sets the value text
 * and turns the arrow with findArrowAngle. The arrow colour and alpha picked in update are kept in
 * fields so updateColor can reapply them on a scheme change.
 */
package yo.lib.ui.inspector.classic;

import rs.lib.Log2;
import rs.lib.font.TextField;
import rs.lib.locale.RsLocale;
import rs.lib.render.DisplayObject;
import rs.lib.render.ImageSprite;
import rs.lib.render.Stage;
import rs.lib.ui2.FlowContainer;
import rs.lib.ui2.layout.TextStyle;

import yo.lib.YoApp;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Pressure;
import yo.lib.model.weather.model.Weather;
import yo.lib.ui.ArrowControl;
import yo.lib.ui.weather.WeatherUi;

public class PressureLine extends TabletInspectorLine {
	/**
	 * Trend magnitude thresholds: above 7/30 (about 0.233) the arrow tilts by ANGLE_RISING, and
	 * above 2/3 it tilts by ANGLE_RISING_RAPIDLY instead.
	 */
	private static float RISING = 7f / 30;
	private static float RISING_RAPIDLY = 2f / 3;
	private static float ANGLE_RISING = 25;
	private static float ANGLE_RISING_RAPIDLY = 70;
	/**
	 * Arrow colour and alpha chosen by update, stored so updateColor can reapply them after a
	 * scheme change without recomputing the trend.
	 */
	private int myArrowColor = 0xffffff;
	private float myArrowAlpha = 1;
	private FlowContainer myContainer;
	private TextField myTxt;
	private ArrowControl myArrow;
	
	/**
	 * A magnitude up to 7/30 gives tilt 0, up to 2/3 gives 25, and above that 70. A positive trend
	 * negates the tilt, then 90 is subtracted. Example: trend 0.5 gives a=25 and angle -25-90 =
	 * -115; trend -1 gives 70-90 = -20; trend 0 gives -90. A NaN trend is logged and returned as
	 * NaN.
	 */
	public static float findArrowAngle(float trend) {
		if (Float.isNaN(trend)) {
			Log2.log("PressureArrow, trend is Float.NaN, trend=" + trend);
			return Float.NaN;
		}
		float a = 0;
		float abs = Math.abs(trend);
		if (abs > RISING_RAPIDLY) {
			a = ANGLE_RISING_RAPIDLY;
		} else if (abs > RISING) {
			a = ANGLE_RISING;
		}
		float angle = trend > 0 ? -a : a;
		angle -= 90;
		return angle;
	}
	
	public PressureLine() {
		
	}
	
	@Override
	public void doAttach() {
		if (myContainer == null) {
			float c = Stage.getCurrent().getUiManager().dpiScale;
			TextStyle style = new TextStyle();
			style.setGap(15.0F * 0.5f * c);
			myContainer = new FlowContainer(style);
			myTxt = new TextField(myHost.fontStyle);
			myTxt.alignOverride = 0;
			myTxt.setWidth(200 * c);
			myContainer.addChild(myTxt);

            ImageSprite img = YoApp.getInstance().uiAtlas.createImage("arrow1");
            img.filtering = 1;

            myArrow = new ArrowControl(img);
			myArrow.setDirection((float)Math.PI / 6);
			myContainer.addChild(myArrow);
		}
	}
	
	@Override
	public void doDetach() {
	}

	@Override
	public void update() {
        WeatherUi weatherUi = YoApp.getInstance().weatherUi;

        Weather weather = myHost.getMomentModel().weather;
		Pressure p = weather.pressure;
		String title = RsLocale.translate("Pressure");
		boolean flag = weather.have;
		String error = null;
		String text = "";
		myArrowColor = myHost.getTextColor();
		myArrowAlpha = myHost.getTextAlpha();
		// A skipped error hides the whole row, while any other error replaces the value with
		// formatted error text.
		if (flag) {
			error = p.error;
			if (error != null) {
				if (weatherUi.skip(error)) {
					flag = false;
				}
				else {
					text = weatherUi.formatErrorText(title, error);
				}
			}
		}
		
		// The container is shown or hidden before flag is reused below to decide the arrow's own
		// visibility.
		myContainer.setVisible(flag);
		if (flag) {
			if (error == null) {
				text = title + " " + WeatherUtil.formatPressureValue(weather);
				myArrowAlpha = 1;
				// A NaN trend keeps the value text but clears flag, which hides the arrow further
				// down.
				float t = p.trend;
				if (Float.isNaN(t)) {
					flag = false;
				}
				else {
					// Only a trend beyond RISING_RAPIDLY gets the fixed arrow colour at 0.7 alpha;
					// any other trend keeps the host text colour at full alpha.
					int c = findArrowColor(t);
					if (c != -1) {
						myArrowColor = c;
						myArrowAlpha = 0.7f;
					}
					float direction = findArrowAngle(t);
					myArrow.setDirection(direction);
				}
			}
			
			myTxt.setText(text);
			myContainer.invalidate();
			// the arrow is hidden while an error text is shown
			myArrow.setVisible(flag && error == null);
			updateColor();
		}
	}
	
	private int findArrowColor(float t) {
		if (Math.abs(t) > RISING_RAPIDLY) return 0xfc5052;
		return -1;
	}

	@Override
	public void onSchemeChange() {
		updateColor();	
	}
	
	private void updateColor() {
		myTxt.setColor(myHost.getTextColor());
		myTxt.setAlpha(myHost.getTextAlpha());
		myArrow.getImage().setColor(myArrowColor);
		// The stored arrow alpha is scaled by the host text alpha, so 0.7 with a host alpha of 0.8
		// gives 0.56.
		myArrow.getImage().setAlpha(myArrowAlpha * myHost.getTextAlpha());
	}

	@Override
	public DisplayObject getView() {
		return myContainer;
	}

}
