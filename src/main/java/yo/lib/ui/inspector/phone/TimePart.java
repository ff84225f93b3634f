/*
 * Wraps a TimeLabel bound to the host's moment. update does nothing here, so the label's content
 * comes only from TimeLabel itself.
 */
package yo.lib.ui.inspector.phone;

import rs.lib.render.DisplayObject;

import yo.lib.ui.TimeLabel;

public class TimePart extends PhoneInspectorPart {
	private TimeLabel myLabel;


	@Override
	public void doAttach() {
		if (myLabel == null) {
			// The moment object is captured once, at the first attach.
			myLabel = new TimeLabel(myHost.getMomentModel().moment);
		}
	}

	@Override
	public void doDetach() {

	}

	@Override
	public void update() {

	}

	@Override
	public DisplayObject getView() {
		return myLabel;
	}

}
