/*
 * Location suggestion provider that answers only while the TV flag is set by TvActivity or
 * TvFragment; otherwise query returns null and no suggestions reach the caller.
 */
package yo.tv;

import android.database.Cursor;
import android.net.Uri;

import rs.lib.Constants2;
import rs.lib.Log2;

import yo.host.ui.location.organizer.LocationSuggestionProvider;

public class TvLocationSuggestionProvider extends LocationSuggestionProvider {
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Log2.info("TvLocationSuggestionProvider.query(), DeviceProfile.isTv=" + Constants2.isTv);
        if (!Constants2.isTv) {
            return null;
        }
        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }
}
