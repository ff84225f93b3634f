/*
 * Serializable list entry holding a location id, an optional label and a selection flag, whose
 * display text is looked up in the shared location info collection.
 */
package yo.host.ui.location.organizer;

import java.io.Serializable;

import rs.lib.Log2;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;

public class LocationOrganizerItem implements Serializable{

	private static final long serialVersionUID = 6594303558730864377L;
	
	public String locationId;
	public String label = null;
	
	public boolean selected = false;

	
	public LocationOrganizerItem(String locationId) {
		this.locationId = locationId;
	}
	
	@Override
	public String toString() {
		String result = null;
		// The name is looked up on every call rather than cached; an id missing from the
		// collection logs an error and yields the literal "no info".
		LocationInfo info = LocationInfoCollection.geti().get(locationId);
		if (info == null) {
			Log2.error("LocationInfo not found, id=" + locationId);
			result = "no info";
		} else {
			result = info.getName();
		}
		
		return result;
	}
}
