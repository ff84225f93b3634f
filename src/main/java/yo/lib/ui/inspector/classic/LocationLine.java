/*
 * Shows the name of the location selected in the location manager and refreshes it when the
 * manager reports a change. The change listener is held only between attach and detach. Its
 * callback is deferred to the host's thread controller, where it invalidates the host so the new
 * name is re-laid out and then updates the text.
 */
package yo.lib.ui.inspector.classic;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.font.TextField;
import rs.lib.render.DisplayObject;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;

public class LocationLine extends TabletInspectorLine {

	private TextField myTxt;

	@Override
	public void doAttach() {
		if (myTxt == null) {
			myTxt = new TextField(myHost.fontStyle);	
			myTxt.alignOverride = 0;
		}
		// Registered on every attach, as doDetach removes it on every detach.
		myHost.getMomentModel().location.getManager().onChange.add(onLocationManagerChange);
	}

	@Override
	public void doDetach() {
		myHost.getMomentModel().location.getManager().onChange.remove(onLocationManagerChange);
	}

	@Override
	public void update() {
		LocationManager lm = myHost.getMomentModel().location.getManager();
		// The selected id is resolved first; LocationInfoCollection must hold info for the result,
		// or update throws rather than showing an empty name.
		String locationId = lm.resolveId(lm.getSelectedId());
		LocationInfoCollection coll = LocationInfoCollection.geti();
		LocationInfo info = coll.get(locationId);
		if (info == null) {
			throw new RuntimeException("info missing for locationId=" + locationId);
		}

		String name = info.getName();
		myTxt.setText(name);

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

	private EventListener onLocationManagerChange = new EventListener() {

		@Override
		public void onEvent(Event event) {
			myHost.getThreadController().queueEvent(new Runnable() {

				@Override
				public void run() {
					myHost.invalidate();
					update();
				}
			});
		}
	};

}
