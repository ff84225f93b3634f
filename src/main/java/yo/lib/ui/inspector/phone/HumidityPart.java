/*
 * Shows the formatted humidity of the host's current weather in one text field, restyled with the
 * host's text color and alpha.
 */
package yo.lib.ui.inspector.phone;

import rs.lib.font.TextField;
import rs.lib.render.DisplayObject;

import yo.lib.model.weather.WeatherUtil;

public class HumidityPart extends PhoneInspectorPart {
    private TextField myTxt;

    @Override
    public void doAttach() {
        // The field is created once and reused across reattaches; attach runs update straight
        // after, so the placeholder does not last past attach.
        if (myTxt==null) myTxt = myHost.createSimpleTextField("[humidity]");
    }

    @Override
    public void doDetach() {

    }

    @Override
    public void update() {
        String s = WeatherUtil.formatHumidity(myHost.getMomentModel().weather);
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
