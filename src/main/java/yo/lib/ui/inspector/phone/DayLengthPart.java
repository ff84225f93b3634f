/*
 * Shows the current day length in a single text field; its text comes from the host's moment
 * model, and its color and alpha follow the host's scheme.
 */
package yo.lib.ui.inspector.phone;

import rs.lib.font.TextField;
import rs.lib.render.DisplayObject;

import yo.lib.model.location.moment.MomentModelUtil;

public class DayLengthPart extends PhoneInspectorPart {

    private TextField myTxt;

    @Override
    public void doAttach() {
        // The field is created only once, so a later attach reuses it; the update that attach runs
        // next replaces the placeholder text.
        if (myTxt==null) myTxt = myHost.createSimpleTextField("[dayLength]");
    }

    @Override
    public void doDetach() {

    }

    @Override
    public void update() {
        String s = MomentModelUtil.formatDayLength(myHost.getMomentModel());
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
