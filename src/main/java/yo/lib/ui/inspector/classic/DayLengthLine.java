/*
 * Shows the day length of the host's moment model as a single text line, recoloured from the host
 * on every update and scheme change.
 */
package yo.lib.ui.inspector.classic;

import rs.lib.font.TextField;
import rs.lib.render.DisplayObject;

import yo.lib.model.location.moment.MomentModelUtil;

public class DayLengthLine extends TabletInspectorLine {

	private TextField myTxt;
	
	@Override
	public void doAttach() {
		if (myTxt == null) {
			// Built once on first attach and kept across detach, so reattaching reuses the same
			// field.
			myTxt = new TextField(myHost.fontStyle);
			myTxt.alignOverride = 0;
		}
	}

	@Override
	public void doDetach() {
		
	}
	
	@Override
	public void update() {
		String value = MomentModelUtil.formatDayLength(myHost.getMomentModel());
		myTxt.setText(value);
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
