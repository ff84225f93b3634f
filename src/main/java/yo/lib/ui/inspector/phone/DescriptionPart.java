/*
 * Shows the weather description of the host's moment model in one text field, recolored from the
 * host on every update and on each scheme change.
 */
package yo.lib.ui.inspector.phone;

import rs.lib.font.TextField;
import rs.lib.render.DisplayObject;

import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;

public class DescriptionPart extends PhoneInspectorPart {

    private TextField myTxt;

    @Override
    public void doAttach() {

        // The field is created lazily, so reattaching keeps it; the bracketed text is only a
        // placeholder until update runs, which attach does right away.
        if (myTxt==null) {
            myTxt = myHost.createSimpleTextField("[description]");
        }

    }

    @Override
    public void doDetach() {

    }

    @Override
    public void update() {

        // Weather is read fresh on each call, so the part keeps no copy of model state.
        Weather w = myHost.getMomentModel().weather;
        String s = WeatherUtil.formatDescription(w);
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
