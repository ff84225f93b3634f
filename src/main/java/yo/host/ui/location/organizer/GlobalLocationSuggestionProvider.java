/*
 * Answers suggestion queries through the inherited LocationSuggestionProvider behaviour, except on
 * TV devices, where it logs the device flag and returns no cursor.
 */
package yo.host.ui.location.organizer;

import android.database.Cursor;
import android.net.Uri;

import rs.lib.Log2;
import rs.lib.DeviceProfile;

public class GlobalLocationSuggestionProvider extends LocationSuggestionProvider {

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Log2.log("GlobalLocationSuggestionProvider.query(), DeviceProfile.isTv=" + DeviceProfile.isTv);
		if (DeviceProfile.isTv) {
			return null;
		}

		return super.query(uri, projection, selection, selectionArgs, sortOrder);
	}

}
