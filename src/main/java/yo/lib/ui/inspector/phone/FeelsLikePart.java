/*
 * Shows the feels-like value from the host's current weather in one text field that follows the
 * host's text color and alpha.
 */
package yo.lib.ui.inspector.phone;

import rs.lib.font.TextField;
import rs.lib.render.DisplayObject;

import yo.lib.model.weather.WeatherUtil;

public class FeelsLikePart extends PhoneInspectorPart {

    private TextField myTxt;

    @Override
    public void doAttach() {

        // Only the first attach creates the field and later attaches reuse it; the update call
        // inside attach replaces the placeholder.
        if (myTxt==null) {
            myTxt = myHost.createSimpleTextField("[feelsLike]");
        }

    }

    @Override
    public void doDetach() {

    }

    @Override
    public void update() {

        String s = WeatherUtil.formatFeelsLike(myHost.getMomentModel().weather);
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
