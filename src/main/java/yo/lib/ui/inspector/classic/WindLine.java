/*
 * Shows wind for the host's current weather in one flow container built on the first attach. The
 * container holds a text with title and speed, an arrow turned to the wind direction, and a text
 * naming that direction. update hides the row when there is no weather or the error is skipped,
 * and shows formatted error text for other errors. Calm wind shows "Calm"; otherwise the speed, or
 * a speed-to-gust range, is followed by the unit postfix. With a fixed direction the arrow and
 * direction text are shown; with a variable one the lower-case "Variable" is appended and both
 * stay hidden.
 */
package yo.lib.ui.inspector.classic;

import java.util.Locale;

import rs.lib.font.TextField;
import rs.lib.locale.RsLocale;
import rs.lib.render.DisplayObject;
import rs.lib.render.ImageSprite;
import rs.lib.render.Stage;
import rs.lib.ui2.FlowContainer;
import rs.lib.ui2.layout.TextStyle;
import rs.lib.unit.UnitSystems;
import rs.lib.unit.UnitText;

import yo.lib.YoApp;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;
import yo.lib.model.weather.model.Wind;
import yo.lib.ui.ArrowControl;
import yo.lib.ui.weather.WeatherUi;

public class WindLine extends TabletInspectorLine {
	private TextField myTxt;
	private FlowContainer myContainer;
	private ArrowControl myArrow;
	private TextField myStateTxt;

	public WindLine() {

	}

	@Override
	public void doAttach() {
		if (myContainer == null) {
			float scale = Stage.getCurrent().getUiManager().dpiScale;
			TextStyle style = new TextStyle();
			style.setGap(7.5f * scale);
			style.setAlign(2);
			myContainer = new FlowContainer(style);

			myTxt = new TextField(myHost.fontStyle);
			myTxt.alignOverride = 0;
			myContainer.addChild(myTxt);

            ImageSprite img = YoApp.getInstance().uiAtlas.createImage("arrow1");
            img.filtering = 1;

            myArrow = new ArrowControl(img);
			myArrow.setDirection((float)Math.PI / 6);
			myContainer.addChild(myArrow);

			myStateTxt = new TextField(myHost.fontStyle);
			myStateTxt.alignOverride = 0;
			myContainer.addChild(myStateTxt);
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
        WeatherUi weatherUi = YoApp.getInstance().weatherUi;

		String title = RsLocale.translate("Wind");
		String text = "";
		String error = null;
		Weather weather = myHost.getMomentModel().weather;
		Wind wind = weather.wind;
		// Read before the visibility check; only its absolute value is formatted, so a negative
		// speed shows as positive.
		float speed = wind.speed.getValue();

		boolean visible = weather.have;
		if (visible) {
			error = wind.error;
			if (error != null) {
				if (weatherUi.skip(error)) {
					visible = false;
				} else {
					text = weatherUi.formatErrorText(title, error);
				}
			}
		}
		myContainer.setVisible(visible);
		if (visible) {
			float rad;
			boolean arrowVisible = false;
			// The direction text and arrow start hidden on each update and are only shown on the
			// fixed-direction path.
			myStateTxt.setVisible(false);

			if (error == null) {
				if (wind.speed.calm) {
					text = title + ":  " + RsLocale.translate("Calm");
				} else {
					String mss = UnitSystems.getInstance().formatValue("wind_speed", Math.abs(speed), false);
					float gs = wind.gustsSpeed.getValue();
					if (!Float.isNaN(gs)) {
						// Gusts are appended only when they differ from the speed by more than
						// 0.01. For example, speed 5 and gusts 8 give the two formatted values
						// joined by a dash, while gusts 5.005 leave just the speed.
						if (Math.abs(Math.abs(speed) - Math.abs(gs)) > 0.01) {
							mss += "-"
									+ UnitSystems.getInstance().formatValue("wind_speed", Math.abs(gs),
											false);
						}
					}
					// The unit name for wind speed comes from the current unit system, and
					// UnitText turns it into the postfix shown after the number.
					String postfix = UnitSystems.getInstance().getUnitSystem().getUnit("wind_speed");
					postfix = UnitText.getPostfix(postfix);
					text = mss + " " + postfix;
					text = title + "  " + text;
					myStateTxt.setVisible(false);
					if (wind.direction.variable) {
						text += " " + RsLocale.translate("Variable").toLowerCase(Locale.getDefault());
						arrowVisible = false;
					} else {
						myStateTxt.setVisible(true);
						float a = wind.direction.getValue();
						// Degrees are converted to radians for setDirection, e.g. 90 becomes about
						// 1.571.
						rad = (float)(a * Math.PI / 180);
						if (visible) myArrow.setDirection(rad);
						arrowVisible = visible;

						// On this path the text keeps only the speed and unit without the title,
						// because the arrow and the direction text follow it.
						text = mss;
						text += " "+ postfix;
						myStateTxt.setText(WeatherUtil.formatWindDirection(a, true, false));
					}
				}
			}

			myTxt.setText(text);
			myContainer.invalidate();
			// arrowVisible stays false for calm, variable and error cases, so the arrow only
			// appears with a fixed direction.
			myArrow.setVisible(arrowVisible);
			updateColor();
		}
	}

	private void updateColor() {
		int color = myHost.getTextColor();
		float alpha = myHost.getTextAlpha();
		// Unlike the text fields, the arrow image always uses white; only its alpha follows the
		// host.
		myArrow.getImage().setColor(0xffffff);
		myArrow.getImage().setAlpha(alpha);
		myTxt.setColor(color);
		myTxt.setAlpha(alpha);
		myStateTxt.setColor(color);
		myStateTxt.setAlpha(alpha);

	}

	@Override
	public DisplayObject getView() {
		return myContainer;
	}

}
