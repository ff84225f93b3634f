/*
 * Starts the screens a landscape is chosen from, on behalf of a host activity: either the app's
 * landscape gallery, which is given the current user landscape and the file provider authority, or
 * a system chooser over the device image picker. Both report back to the host's onActivityResult
 * under requestCode, which the caller sets before each launch.
 */
package yo.host.ui.landscape;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

import rs.lib.locale.RsLocale;
import yo.lib.skyeraser.core.NameGenerator;
import yo.lib.system.gallery.LandscapeGallery;

public class LandscapeLauncher {
	private Activity activity;
	private String landscapeId;
	/**
	 * Both launch methods read this one field, so callers set it just before each launch; it
	 * starts at 0.
	 */
	public int requestCode = 0;

	public interface Listener {
	}
	private Listener listener;

	public LandscapeLauncher(Activity activity) {
		this.activity = activity;
	}

	public void reset() {
	}

	public boolean isSkyEraserAvailable() {
		// True when NameGenerator finds landscape files for this activity.
		return new NameGenerator(activity).hasLandscapeFiles();
	}

	public void openGallery() {
		Intent intent = new Intent(activity, LandscapeGallery.class);
		// Stays null unless setLandscapeId was called, in which case the gallery receives that id
		// as the selected landscape.
		intent.putExtra("extra_selected_landscape", landscapeId);
		intent.putExtra("extra_file_provider_authority", "yo.app.fileprovider");
		activity.startActivityForResult(intent, requestCode);
	}

	public void openPhotoPicker() {
		final Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		List<Intent> targetIntents = new ArrayList<>();

		Intent chooserIntent = Intent.createChooser(photoPickerIntent, RsLocale.translate("Photo source"));
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetIntents.toArray(new Parcelable[targetIntents.size()]));
		activity.startActivityForResult(chooserIntent, requestCode);
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void setLandscapeId(String landscapeId) {
		this.landscapeId = landscapeId;
	}
}
