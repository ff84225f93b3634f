/*
 * Shows the landscape editing menu as a preference list hosted inside this fragment's layout. Once
 * the view exists, a list fragment receives the data holder as its editor and is placed into the
 * layout's container. Tapping an entry routes by key to the horizon, crop, erase or properties
 * screen. The first three check the photo data's memory flags first and show a warning dialog
 * instead of navigating when memory is short.
 */
package yo.lib.skyeraser.ui.editor;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import rs.lib.locale.RsLocale;

import yo.lib.R;
import yo.lib.skyeraser.editor.PhotoEditorListener;
import yo.lib.skyeraser.ui.transition.FragmentNavigator;

public class EditLandscapeFragment extends BaseFragment {
	@Override
	public boolean isBusy() {
		// Always asks the navigation host to finish and then returns true, so leaving this menu
		// ends the host instead of stepping back.
		getNavigationHost().finish();
		return true;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Inflated with a null parent, so any layout parameters declared on the root element are
		// dropped.
		View view = inflater.inflate(R.layout.select_landscape_actions_fragment, null, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		ActionsFragment fragment = new ActionsFragment();
		// The editor must be assigned before the child is attached, because every open method
		// dereferences it without a null check.
		fragment.editor = getDataHolder();

		// The transaction goes through the activity's fragment manager into preference_container
		// of this layout. It is committed asynchronously, so the list appears after this method
		// returns.
		getActivity().getSupportFragmentManager().beginTransaction()
			.replace(R.id.preference_container, fragment)
			.commit();
	}

	@Override
	public boolean isSavable() {
		return true;
	}

	@Override
	protected String getTitle() {
		return RsLocale.translate("Edit Landscape");
	}

	public static class ActionsFragment extends PreferenceFragmentCompat {

		/**
		 * Supplies the photo data whose memory checks gate the editing screens.
		 */
		public PhotoEditorListener editor;

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Preferences are loaded here, not in onCreatePreferences, and each title is replaced
			// by its translation. Every key looked up below must exist in the XML, or
			// findPreference yields null and setTitle throws.
			addPreferencesFromResource(R.xml.landscape_actions);

			findPreference("key_erase").setTitle(RsLocale.translate("Erase the sky"));
			findPreference("key_horizon").setTitle(RsLocale.translate("Horizon Level"));
			findPreference("key_crop").setTitle(RsLocale.translate("Pan and Crop"));
			findPreference("key_props").setTitle(RsLocale.translate("Properties"));
		}

		@Override
		public boolean onPreferenceTreeClick(Preference preference) {
			FragmentManager fm = getActivity().getSupportFragmentManager();
			// A switch on a String throws NullPointerException for a null key. Unknown keys fall
			// through to the superclass call unchanged.
			switch (preference.getKey()) {
				case "key_horizon":
					openHorizon();
					break;
				case "key_crop":
					openPanCrop();
					break;
				case "key_erase":
					openErase();
					break;
				case "key_props":
					FragmentNavigator.showPropertiesScreen(fm, true, false);
					break;
			}
			// The superclass result is returned for every key, whether or not a screen was opened.
			return super.onPreferenceTreeClick(preference);
		}

		private void openPanCrop() {
			// All three editing routes follow this pattern: a failed memory check shows the dialog
			// and stops before any navigation.
			if(!editor.getPhotoData().hasMemoryForCrop()) {
				showMemoryWarning();
				return;
			}
			FragmentNavigator.showCropScreen(getActivity().getSupportFragmentManager(), false, true, true);
		}

		private void openHorizon() {
			if(!editor.getPhotoData().hasMemoryForHorizon()) {
				showMemoryWarning();
				return;
			}
			FragmentNavigator.showCompactPreview(getActivity().getSupportFragmentManager(), true);
		}

		private void openErase() {
			if(!editor.getPhotoData().hasMemoryForErase()) {
				showMemoryWarning();
				return;
			}
			FragmentNavigator.showEditorScreen(getActivity().getSupportFragmentManager(), true, false, false);
		}

		private void showMemoryWarning() {
			AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
			b.setMessage(RsLocale.translate("Not enough memory.") + "\n" +RsLocale.translate("Editing is not available."));
			// The dialog cannot be dismissed by back or an outside tap, so the OK button, which
			// does nothing else, is the only way to close it.
			b.setCancelable(false);
			b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
				}
			});
			b.show();
		}
	}

}
