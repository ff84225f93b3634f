/*
 * Runs the rotation step with a pan-and-crop controller that has cropping disabled and a sky
 * background. Whether anything changed is taken from the controller's orientation state. The
 * button or menu either moves to the next step without saving, for a photo with a source URI, or
 * accepts the rotation and sets forwarded. Leaving through isBusy warns first for a camera photo
 * with a source URI, and otherwise saves only a changed orientation. finishSaving finishes the
 * host when finish-on-exit is set or the rotation was accepted, and goes back otherwise.
 */
package yo.lib.skyeraser.ui.editor;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.analytics.HitBuilders;

import rs.lib.AppContext;
import rs.lib.locale.RsLocale;

import yo.lib.R;
import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.util.Logger2;

public class RotateFragment extends BaseFragment {
	private PanAndCropController controller;
	private boolean forwarded;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.cut_frame_fragment, container, false);
		// A new controller is built for each view and bound to it. Several overrides dereference
		// it, so they depend on onCreateView having run first.
		controller = new PanAndCropController(this);
		controller.setCropEnabled(false);
		controller.bindViews(view);
		controller.setSkyBackground(true);

		Button button = (Button) view.findViewById(R.id.button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppContext.getInstance().tracker.send(new HitBuilders.EventBuilder()
					.setCategory("sky_eraser")
					.setAction("rotate_fragment_result")
					.setLabel("button")
					.build());
				PhotoData photoData = getPhotoData();
				if (photoData != null) {
					// The same choice the forward and accept menu items make: a photo with a
					// source URI skips saving, any other photo accepts the rotation.
					if (photoData.hasSourceUri()) goBackWithoutSave();
					else acceptRotation();
				}
			}
		});
		return view;
	}

	@Override
	protected String getTitle() {
		return RsLocale.translate("Rotate it");
	}

	@Override
	public boolean isSavable() {
		return false;
	}

	@Override
	public boolean isBusy() {
		if (super.isBusy()) return true;
		// Only a camera photo with a source URI gets the warning dialog. The method returns true
		// right away so the screen stays open while the dialog is shown.
		if (getPhotoData() != null && getPhotoData().hasSourceUri() && getSettingsHost().getFlag("extra_is_camera_photo", false)) {
			deliverPhotoData();
			return true;
		}
		return finishRotation();
	}

	private void deliverPhotoData() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(RsLocale.translate("Warning"));
		builder.setMessage(RsLocale.translate("Your changes will be lost"));
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// When finishRotation has nothing to save, OK goes back directly. Otherwise the
				// save it started leads on through finishSaving.
				if (!finishRotation()) {
					getNavigationHost().goBack(0x0a);
				}
			}
		});
		builder.setNegativeButton(RsLocale.translate("Cancel"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.setCancelable(false);
		builder.create().show();
	}

	private boolean finishRotation() {
		AppContext.getInstance().tracker.send(new HitBuilders.EventBuilder()
			.setCategory("sky_eraser")
			.setAction("rotate_fragment_result")
			.setLabel("back")
			.build());
		// Saving requires both save-on-exit and a changed orientation. Any other combination
		// reports not busy.
		if (isSaveOnExit() && isLandscapeChanged()) {
			ensureStorageAccess(true);
			return true;
		}
		return false;
	}

	@Override
	public boolean isLandscapeChanged() {
		return controller.isOrientationChanged();
	}

	@Override
	protected void finishSaving() {
		// forwarded is set only by acceptRotation, so an accepted rotation finishes the host even
		// when finish-on-exit is off.
		if (isFinishOnExit() || forwarded) getNavigationHost().finish();
		else getNavigationHost().goBack(0x0a);
		super.finishSaving();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu comes from the controller, and a non-positive id shows no menu.
		int menuResId = controller.getMenuRes();
		if (menuResId > 0) {
			inflater.inflate(menuResId, menu);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// The controller is finished on every stop, not only when the fragment is removed.
		controller.finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		if (itemId == R.id.forward) {
			handled = true;
			goBackWithoutSave();
		}
		else if (itemId == R.id.accept) {
			handled = true;
			acceptRotation();
		}
		// Forward and accept both send the same "forward_button" label. Unhandled items return
		// false without reaching the superclass.
		if (handled) {
			AppContext.getInstance().tracker.send(new HitBuilders.EventBuilder()
				.setCategory("sky_eraser")
				.setAction("rotate_fragment_result")
				.setLabel("forward_button")
				.build());
		}
		else {
			return false;
		}
		return true;
	}

	private void acceptRotation() {
		ensureStorageAccess(true);
		// Marks the rotation as accepted so finishSaving finishes the host.
		forwarded = true;
	}

	private void goBackWithoutSave() {
		getStepHost().moveNext(0x0a);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Logger2.logVerbose("RotateFragment", "onConfigurationChanged: orientation=%d", newConfig.orientation);
		controller.onConfigurationChanged(newConfig);
	}

	@Override
	public void onPhotoDataLoaded(PhotoData newPhotoData) {
		// Null photo data is ignored here, and isBusy checks getPhotoData() for null before use.
		if (newPhotoData == null) return;
		// The controller gets the full bitmap before the superclass handles the new data.
		controller.setPhoto(newPhotoData, newPhotoData.fullBitmap);
		super.onPhotoDataLoaded(newPhotoData);
	}

	@Override
	public void recycle() {
		// Recycling only cancels the controller's crop.
		controller.cancelCrop();
	}
}
