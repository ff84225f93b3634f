/*
 * Shows when the weather was last updated, formatted by WeatherUtil. The text field is created
 * once in doAttach. update rewrites the text and recolours it, and both update and doDetach stop
 * the one-second timer.
 */
package yo.lib.ui.inspector.phone;

import rs.lib.font.TextField;
import rs.lib.render.DisplayObject;
import rs.lib.util.Timer;

import yo.lib.model.weather.WeatherUtil;

public class UpdateTimePart extends PhoneInspectorPart {
	
    /**
     * Timer with a 1000 interval. In this class it is only stopped, in update and doDetach.
     */
    private Timer myUpdateTimer = new Timer(1000);
	private TextField myTxt;

	@Override
	public void doAttach() {
		if (myTxt == null) {
			myTxt = myHost.createSimpleTextField("[updateTime]");
		}
	}

	@Override
	public void doDetach() {
		myUpdateTimer.stop();
	}

	@Override
	public void update() {
		myUpdateTimer.stop();
		String s = WeatherUtil.formatUpdateTime(myHost.getMomentModel().weather);
		myTxt.setText(s);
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
