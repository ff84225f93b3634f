/*
 * Shows when the current weather was last updated, in one small-font text field. The field is
 * created on the first attach and reused later. update sets the formatted update time and
 * reapplies colours, while onSchemeChange only reapplies colours.
 */
package yo.lib.ui.inspector.classic;

import rs.lib.font.TextField;
import rs.lib.render.DisplayObject;
import rs.lib.render.Stage;
import rs.lib.util.Timer;

import yo.lib.model.weather.WeatherUtil;

public class UpdateTimeLine extends TabletInspectorLine {
	private TextField myTxt;
	private Timer myUpdateTimer = new Timer(1000);

	public UpdateTimeLine() {
		
	}

	@Override
	public void doAttach() {
		if (myTxt == null) {
			float c = Stage.getCurrent().getUiManager().dpiScale;
			myTxt = new TextField(myHost.smallFontStyle);
			// Width is scaled by the dpi factor, so 275 units at scale 2 gives 550.
			myTxt.setWidth(c * 275);
			myTxt.alignOverride = 0;
		}
	}

	@Override
	public void doDetach() {
		myUpdateTimer.stop();
	}

	@Override
	public void update() {
		myUpdateTimer.stop();
		String text = WeatherUtil
				.formatUpdateTime(myHost.getMomentModel().weather);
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
