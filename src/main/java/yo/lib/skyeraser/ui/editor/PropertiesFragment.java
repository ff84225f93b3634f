/*
 * Edits the landscape's manifest metadata for the loaded photo: the name, description, source
 * details, author, URL and publish permission. onViewCreated binds the views, sends analytics and
 * fills the fields from the manifest. onPhotoDataLoaded then builds a thumbnail, picks the forward
 * or accept menu, enables the fields according to canEdit and wires the forward button. Saving can
 * start from the menu, the button or exit through isBusy. In each case saveFieldsToManifest copies
 * the fields back and marks the landscape changed, then ensureStorageAccess is called.
 * finishSaving picks the next navigation step from the accepted flag that isBusy sets.
 */
package yo.lib.skyeraser.ui.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.MenuRes;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import rs.lib.AppContext;
import rs.lib.locale.RsLocale;

import yo.lib.R;
import yo.lib.skyeraser.colorkill.ColorKillerPreview;
import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.util.FocusHelper;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeManifest;

public class PropertiesFragment extends BaseFragment implements View.OnClickListener {
	private ImageView thumbView;
	private View thumbPlaceholder;
	private TextView nameView;
	private TextView authorView;
	private TextView descriptionView;
	private TextView detailsView;
	private Button forwardButton;
	/**
	 * Stays -1 until photo data arrives, so no menu is inflated before onPhotoDataLoaded picks forward or
	 * accept.
	 */
	@MenuRes
	private int menuResId = -1;
	private EditText urlView;
	/**
	 * Set only on the save-on-exit path in isBusy. finishSaving reads it to choose between leaving
	 * the host and moving to the next step.
	 */
	private boolean accepted;
	private SwitchCompat legalNoteSwitch;

	@Override
	protected boolean isImmersiveMode() {
		return false;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The event is logged only when the activity enables analytics, but the screen-view hit
		// below is sent every time.
		if (getSkyEraserActivity().analyticsEnabled) {
			AppContext.getInstance().analytics.logEvent("dse_properties", new Bundle());
		}
		Tracker tracker = AppContext.getInstance().tracker;
		tracker.setScreenName("SeProperties");
		tracker.send(new HitBuilders.AppViewBuilder().build());
		thumbView = (ImageView)view.findViewById(R.id.thumb_preview);
		thumbPlaceholder = view.findViewById(R.id.thumb_preview_placeholder);
		nameView = (TextView)view.findViewById(R.id.landscape_name);
		nameView.setHint(RsLocale.translate("Landscape name"));
		((TextView)view.findViewById(R.id.source_caption)).setText(RsLocale.translate("Photo source"));
		authorView = (TextView)view.findViewById(R.id.author);
		authorView.setHint(RsLocale.translate("Author"));
		detailsView = (TextView)view.findViewById(R.id.details);
		detailsView.setHint(RsLocale.translate("Details"));
		urlView = (EditText) view.findViewById(R.id.www);
		urlView.setHint(RsLocale.translate("www"));

		descriptionView = (TextView)view.findViewById(R.id.description);
		descriptionView.setHint(RsLocale.translate("Description"));

		legalNoteSwitch = (SwitchCompat)view.findViewById(R.id.landscape_legal_note_switch);
		legalNoteSwitch.setText(RsLocale.translate("I give my permission to include this landscape inside YoWindow collection"));
		legalNoteSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Changes made before photo data exists are ignored. The manifest is written only
				// when the new state differs, so the setChecked call in onPhotoDataLoaded with the
				// stored value causes no write.
				PhotoData photoData = getPhotoData();
				if (photoData == null) {
					return;
				}
				LandscapeInfo info = photoData.landscapeInfo;
				if (isChecked == info.getManifest().isAllowPublish()) {
					return;
				}
				info.getManifest().setAllowPublish(isChecked);
			}
		});

		// The button belongs to the activity layout, not this fragment's view. This fragment
		// attaches its click listener only once photo data has loaded.
		forwardButton = (Button) getActivity().findViewById(R.id.button);
		forwardButton.setText(RsLocale.getDoneLabel());
		// Assumes the data holder already has photo data when the view is created; a null here
		// would throw before the fields are filled.
		LandscapeInfo info = getDataHolder().getPhotoData().landscapeInfo;
		fillFromManifest(info);
	}

	@Override
	public boolean isSavable() {
		return true;
	}

	@Override
	public void onPhotoDataLoaded(PhotoData newPhotoData) {
		super.onPhotoDataLoaded(newPhotoData);
		// The thumbnail is rendered at the pixel size of preview_thumb_side and replaces the
		// placeholder view.
		int size = getResources().getDimensionPixelSize(R.dimen.preview_thumb_side);
		Bitmap thumb;
		thumb = ColorKillerPreview.createPreview(newPhotoData, size);
		thumbView.setImageBitmap(thumb);
		thumbPlaceholder.setVisibility(View.GONE);
		thumbView.setVisibility(View.VISIBLE);
		deliverPhotoData();

		setFieldsEnabled(newPhotoData);
		forwardButton.setOnClickListener(this);
		legalNoteSwitch.setChecked(newPhotoData.landscapeInfo.getManifest().isAllowPublish());
	}

	private void deliverPhotoData() {
		if (getPhotoData() == null) return;
		// A photo with a source URI gets the forward menu and any other photo gets accept.
		// invalidateOptionsMenu makes onCreateOptionsMenu run again with the new id.
		if (getPhotoData().hasSourceUri()) {
			menuResId = R.menu.sky_eraser_forward;
		} else {
			menuResId = R.menu.sky_eraser_accept;
		}
		getActivity().invalidateOptionsMenu();
	}

	private void setFieldsEnabled(PhotoData newPhotoData) {
		// One canEdit result enables or disables all six inputs together.
		boolean can = newPhotoData.canEdit();
		nameView.setEnabled(can);
		descriptionView.setEnabled(can);
		legalNoteSwitch.setEnabled(can);
		authorView.setEnabled(can);
		urlView.setEnabled(can);
		detailsView.setEnabled(can);
	}

	private void fillFromManifest(LandscapeInfo landscapeInfo) {
		LandscapeManifest m = landscapeInfo.getManifest();
		// A stored name is shown with the cursor at its end, while an empty name focuses the field
		// and opens the keyboard. The other fields are left untouched when empty so that their
		// hints stay visible.
		if (!TextUtils.isEmpty(m.getName())) {
			nameView.setText(m.getName());
			FocusHelper.focusAndMoveCursorToEnd((EditText)nameView);
		} else {
			FocusHelper.focusAndShowKeyboard((EditText)nameView);
		}

		if (!TextUtils.isEmpty(m.getDescription())) {
			descriptionView.setText(m.getDescription());
		}

		if (!TextUtils.isEmpty(m.getPhotoSource())) {
			detailsView.setText(m.getPhotoSource());
		}

		if (!TextUtils.isEmpty(m.getPhotoAuthor())) {
			authorView.setText(m.getPhotoAuthor());
		}

		if (!TextUtils.isEmpty(m.getPhotoUrl())) {
			urlView.setText(m.getPhotoUrl());
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Skips inflation while menuResId is still -1, before photo data has loaded.
		if (menuResId > 0) inflater.inflate(menuResId, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.landscape_properties_fragment, container, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Forward and accept both save the landscape. Any other item goes to the superclass.
		boolean done = id == R.id.forward || id == R.id.accept;
		if (done) {
			saveLandscape();
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	private void saveLandscape() {
		PhotoData data = getPhotoData();
		if (data == null) return;
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Toggles the soft keyboard's visibility rather than explicitly hiding it.
		imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
		if (getSkyEraserActivity().analyticsEnabled) {
			AppContext.getInstance().analytics.logEvent("dse_landscape_made", new Bundle());
		}
		LandscapeInfo info = getDataHolder().getPhotoData().landscapeInfo;
		AppContext.getInstance().tracker.send(new HitBuilders.EventBuilder()
			.setCategory("sky_eraser")
			.setAction("photo_landscape_made")
			.setLabel(info.getManifest().wantSky() ? "sky" : "sky skipped")
			.build());
		// Storage access is requested only when every field passed validation. The argument is
		// true when the photo has no source URI.
		if (saveFieldsToManifest(info)) ensureStorageAccess(!data.hasSourceUri());
	}

	@Override
	protected void finishSaving() {
		// Only an exit save that was accepted leaves the host, finishing it or going back. Every
		// other save moves to the next step.
		if (isSaveOnExit() && accepted) {
			if (isFinishOnExit()) {
				getNavigationHost().finish();
			}
			else {
				getNavigationHost().goBack(5);
			}
		}
		else {
			getStepHost().moveNext(5);
		}
		super.finishSaving();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.button) {
			saveLandscape();
		}
	}

	private boolean saveFieldsToManifest(LandscapeInfo landscapeInfo) {
		String text;
		text = nameView.getText().toString();
		LandscapeManifest m = landscapeInfo.getManifest();
		updateDirtyFlag(m.getName(), text);
		// The name is written to the manifest before it is validated. An empty name is therefore
		// stored, an error is shown, and the remaining fields are not copied.
		m.setName(text);

		if(TextUtils.isEmpty(text)) {
			nameView.setError(RsLocale.translate("Landscape name"));
			nameView.requestFocusFromTouch();
			return false;
		}

		// Unlike the name, these fields are trimmed, and a null text becomes "". For example, "
		// Alps " is stored as "Alps".
		text = descriptionView.getText() == null ? "" : descriptionView.getText().toString().trim();
		updateDirtyFlag(m.getDescription(), text);
		m.setDescription(text);

		text = detailsView.getText() == null ? "" : detailsView.getText().toString().trim();
		updateDirtyFlag(m.getPhotoSource(), text);
		m.setPhotoSource(text);

		text = authorView.getText() == null ? "" : authorView.getText().toString().trim();
		updateDirtyFlag(m.getPhotoAuthor(), text);
		m.setPhotoAuthor(text);

		text = urlView.getText() == null ? "" : urlView.getText().toString().trim();
		updateDirtyFlag(m.getPhotoUrl(), text);
		m.setPhotoUrl(text);
		return true;
	}

	// Marks the landscape as changed once any field differs from the manifest value
	private void updateDirtyFlag(String oldValue, String current) {
		// The comparison ignores case, so renaming "Hill" to "hill" does not count as a change. A
		// null old value never equals the new text, so it always counts as a change.
		if (!isLandscapeChanged()) {
			setLandscapeChanged(!current.equalsIgnoreCase(oldValue));
		}
	}

	@Override
	public boolean isBusy() {
		// There is nothing to save without photo data, for a photo with a source URI, or when
		// editing is not allowed. An invalid name returns true so the screen stays open. A valid
		// but unchanged form, or save-on-exit being off, returns false. Otherwise accepted is set
		// and storage access is requested. For example, an edited name with save-on-exit on
		// returns true and later leads finishSaving to the finish-or-go-back branch.
		if (super.isBusy()) return true;
		if (getPhotoData() == null || getPhotoData().hasSourceUri()) {
			return false;
		}
		if (!getPhotoData().canEdit()) return false;
		boolean ok = saveFieldsToManifest(getDataHolder().getPhotoData().landscapeInfo);
		if (!isSaveOnExit() || !ok || !isLandscapeChanged()) return !ok;
		accepted = true;
		ensureStorageAccess(true);
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	protected String getTitle() {
		return RsLocale.translate("Properties");
	}
}
