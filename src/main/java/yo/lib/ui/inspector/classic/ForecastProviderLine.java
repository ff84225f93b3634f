/*
 * Shows the name of the forecast provider resolved for the model's location as the label of an
 * auto-sizing button.
 */
package yo.lib.ui.inspector.classic;

import rs.lib.render.DisplayObject;
import rs.lib.render.Stage;
import rs.lib.ui2.Button;

import yo.lib.model.location.Location;
import yo.lib.model.weather.WeatherUtil;

public class ForecastProviderLine extends TabletInspectorLine {

	private Button myButton;
	
	public ForecastProviderLine() {
		// Reads the current stage's dpiScale, so a stage must be current when createPart
		// instantiates this line; padding is one scaled unit a side and touch height 50 scaled,
		// e.g. 100 at scale 2.
		float scale = Stage.getCurrent().getUiManager().dpiScale;
		
		myButton = new Button();
		myButton.name = "yo-transparent-button";
		myButton.init();
		myButton.autoSize = true;
		myButton.setAlignment(Button.ALIGN_CENTER);
		myButton.setAlphaStyle("alpha");
		myButton.setColorStyle("color");
		myButton.setLeftPadding(scale);
		myButton.setTopPadding(scale);
		myButton.setRightPadding(scale);
		myButton.setBottomPadding(scale);
		myButton.setMinHeight(0);
		myButton.setMinWidth(0);
		myButton.minTouchHeight = scale * 50;
	}
	
	@Override
	public void doAttach() {
		// The label style comes from the host, which createPart cannot pass to the constructor.
		myButton.labelFormat = myHost.smallFontStyle;
	}

	@Override
	public void doDetach() {
		
	}
	
	@Override
	public void update() {
		Location loc = myHost.getMomentModel().location;
		String locationId = loc.getResolvedId();
		String providerId = loc.getManager().resolveForecastProviderId(locationId);
		String name = WeatherUtil.formatForecastProvider(providerId);
		myButton.ensureLabel().setText(name);
		// Validating lets the auto-sized button measure the new label before the host's layout
		// reads its size.
		myButton.validate();
	}

	@Override
	public DisplayObject getView() {
		return myButton;
	}

}
