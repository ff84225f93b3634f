/*
 * Lets the user choose a landscape and returns the choice to the calling activity as its result.
 * It lists an optional location default plus the ids passed in the intent in a two-column grid,
 * shows photo landscape cards through PhotoLandscapeCardController, and offers buttons that open
 * the device photo picker, the camera or the landscape gallery. Photos from those sources go to
 * SkyEraserActivity, and its result, like any pick from the grid or cards, ends the screen through
 * finishWithResult. Request codes route the results: 1 is the landscape gallery, 2 the camera, 3
 * the photo picker and 8 the sky eraser. In discovery mode it logs analytics events and shows a
 * hint popup over the photo and camera buttons.
 */
package yo.host.ui.landscape;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.builders.Actions;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import rs.lib.Log2;
import rs.lib.Constants2;
import rs.lib.AppContext;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.util.CoreUtil;

import yo.app.R;
import yo.host.Host;
import yo.host.model.options.AppSettings;
import yo.host.model.options.SkyEraserSettings;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.radar.utils.LayoutUtils;
import yo.lib.skyeraser.activity.SkyEraserActivity;
import yo.lib.skyeraser.core.NameGenerator;
import yo.lib.skyeraser.ui.transition.ViewAnimationHelper;
import yo.lib.skyeraser.util.FileUtils;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;

/**
 * Acts as the click listener for the device gallery, camera and landscape gallery buttons; the
 * edit button and the grid have their own listeners.
 */
public class LandscapeOrganizerActivity extends AppCompatActivity implements View.OnClickListener {
	private LocationInfo location;
    private ArrayList<LandscapeItem> items;
    private LandscapeGridAdapter adapter;
    private PhotoLandscapeCardController picker;
    private boolean editEnabled;
    private LandscapeLauncher launcher;
    private GridView grid;
    private boolean unlocked;
    /**
     * Set when the gallery or the sky eraser reports a changed landscape; every result carries it
     * as extra_landscape_modified.
     */
    private boolean landscapeModified;
    /**
     * Latest successful result from the landscape gallery or the photo picker, kept across
     * recreation through the instance state.
     */
    private Intent lastResult;
    private String lastResultKey = "extra_last_result";
	private PopupWindow hintPopup;
	private boolean openEnabled = false;
	/**
	 * Output target of the pending camera capture; onCameraResult needs it after the camera
	 * returns, so it is saved with the instance state.
	 */
	private Uri cameraUri;
	/**
	 * The single PermissionRequest waiting on the system dialog; it is cleared once its result
	 * arrives.
	 */
	private PermissionRequest pendingPermission;
	private boolean openCameraEnabled = true;
	private View galleryButton;
	private boolean openGalleryOnStart;
	private ViewAnimationHelper deviceGalleryHighlight;
	private ViewAnimationHelper cameraHighlight;
	/**
	 * Discovery mode turns on analytics events and the hint popup; it is switched off once a
	 * camera or picker photo reaches the sky eraser.
	 */
	private boolean discovery;
	private View rootView;
	private String resolvedLocationId;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Every option comes from the launching intent; the booleans fall back to the defaults
		// given here when an extra is absent.
		ArrayList<String> availableLandscapeIds = getIntent().getStringArrayListExtra("ids");
        String selectedLandscapeId = getIntent().getStringExtra("selectedLandscapeId");
		resolvedLocationId = getIntent().getStringExtra("resolvedLocationId");
		boolean showLocationLandscape = getIntent().getBooleanExtra("extra_show_default_landscape", false);
		openEnabled = getIntent().getBooleanExtra("openEnabled", true);
		editEnabled = getIntent().getBooleanExtra("extra_edit_enabled", false);
		boolean added = getIntent().getBooleanExtra("extra_show_new", false);

		discovery = getIntent().getBooleanExtra("extra_gallery_and_camera_buttons_discovery", false);
		if (discovery) AppContext.getInstance().analytics.logEvent("lo_discovery_create", new Bundle());

		openCameraEnabled = getIntent().getBooleanExtra("extra_open_camera_enabled", true);

		setContentView(R.layout.landscape_organizer_layout);
        // SCREEN_ORIENTATION_USER_PORTRAIT exists only from API 18, so older devices get plain
        // portrait.
        if (Constants2.lockPortrait) {
            if (Build.VERSION.SDK_INT < 18) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
            }
        }

		findViewById(R.id.buttons_section).setVisibility(Constants2.hidePhotoButtons ? View.GONE : View.VISIBLE);

		rootView = findViewById(R.id.landscape_organizer_layout);

		openGalleryOnStart = getIntent().getBooleanExtra("extra_open_gallery", false);

        if (Constants2.lockPortrait) {
            ActionBar supportActionBar = getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

		setTitle(RsLocale.translate("Landscapes"));

		launcher = new LandscapeLauncher(this);

		Button editButton = (Button) findViewById(R.id.edit);
		editButton.setVisibility(editEnabled ? View.VISIBLE : View.GONE);
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				editCurrentLandscape();
			}
		});
		editButton.setText(RsLocale.translate("Edit Landscape"));


        ArrayList<LandscapeItem> items = new ArrayList<>();

		galleryButton = findViewById(R.id.device_gallery);
		galleryButton.setOnClickListener(this);
		galleryButton.setVisibility(openEnabled ? View.VISIBLE : View.GONE);

		View cameraButton = findViewById(R.id.camera);
		cameraButton.setOnClickListener(this);
		cameraButton.setVisibility(openCameraEnabled ? View.VISIBLE : View.GONE);

		View landscapeGalleryButton = findViewById(R.id.landscape_gallery);
		landscapeGalleryButton.setOnClickListener(this);

		// The default entry is added only when a resolved location is known and the caller asked
		// for it; it is created locked, which marks it as the location default.
		if (resolvedLocationId != null && showLocationLandscape) {
			location = LocationInfoCollection.geti().get(resolvedLocationId);
			String landscapeId = location.getLandscapeId();
			// A location without its own landscape falls back to the village landscape's id.
			if (landscapeId == null) {
				landscapeId = LandscapeInfoCollection.geti().get("com.yowindow.village").getId();
			}

			CoreUtil.assertNotNull(landscapeId, "landscapeId can NOT be null");
			LandscapeInfo info = LandscapeInfoCollection.geti().get(landscapeId);
			String label;
			// If the landscape has no info or manifest, the label is just "Default"; otherwise the
			// name is appended, e.g. "Default (Village)".
			if (info == null || info.getManifest() == null) {
				label = RsLocale.translate("Default");
			} else {
				label = RsLocale.translate("Default") + " ("+ RsLocale.translate(info.getManifest().getName()) + ")" ;
			}
			items.add(new LandscapeItem(label, landscapeId, true));
		}


        if (selectedLandscapeId != null && selectedLandscapeId.startsWith("file://")) {
            // loading landscape not from assets but from user data
            launcher.setLandscapeId(selectedLandscapeId);
        }

        // Each passed id must be in LandscapeInfoCollection with a manifest, because its name is
        // read without a null check.
        if (availableLandscapeIds != null) {
			int builtInCount = 0;
            for (String id : availableLandscapeIds) {
                LandscapeInfo info = LandscapeInfoCollection.geti().get(id);
                String name = RsLocale.translate(info.getManifest().getName());
                // Demo landscapes stay selectable and only get a " (Demo)" suffix; the locked flag
                // is not set for them.
                boolean locked = Host.getInstance().getHostModel().getLicenseManager().isDemoLandscape(id);
                if (locked) {
                    name = name + " (" + RsLocale.translate("Demo") + ")";
                }
				items.add(new LandscapeItem(name, info.getId()));
                builtInCount++;
            }
        }

        // Must be assigned before the posted runnable runs, because findLandscapeIndex reads this
        // field.
        this.items = items;

        grid = (GridView) findViewById(R.id.grid);
        grid.setEmptyView(findViewById(R.id.emptyResults));
        adapter = new LandscapeGridAdapter(this, items);

        // When the adapter's loader fires, the photo cards are reloaded too; picker is null after
        // onDestroy, which is why it is checked.
        adapter.loader.add(new EventListener() {
            @Override
            public void onEvent(Event e) {
				boolean isPickerVisible = picker!=null;
				if (isPickerVisible) picker.reloadItems();
			}
        });

        // Posted so that it runs after layout, when the grid has a real width; each column gets
        // half of it, e.g. a 720px grid gives 360px items.
        grid.post(new Runnable() {
			@Override public void run() {
				int columnWidth = grid.getWidth() / 2;
				adapter.setItemWidth(columnWidth);

				grid.setAdapter(adapter);
				grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						LandscapeItem item = (LandscapeItem) adapter.getItem(position);
						String landscapeId = item.id;
						// The locked default entry reports a null id, so the caller gets null
						// instead of a concrete landscape for the location default.
						if (item.locked) landscapeId = null;
						view.setActivated(false);

						view.setPressed(false);
						selectLandscape(landscapeId, null);
					}
				});

				grid.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
                // A result of -1 (no match) is passed to the adapter unchanged.
                adapter.setSelectedPosition(findLandscapeIndex(selectedLandscapeId));
			}
		});

        // The card controller reports picks through the select listener and install requests
        // through the full-version listener, and both end this activity.
        picker = new PhotoLandscapeCardController();
        picker.setSelectListener(new PhotoLandscapeCardController.LandscapeSelectListener() {
			@Override public void onLandscapeSelected(String landscapeId, String landscapeName, boolean unlocked) {
				LandscapeOrganizerActivity.this.unlocked = unlocked;
				selectLandscape(landscapeId, landscapeName);
			}
		});
        picker.setFullVersionListener(new PhotoLandscapeCardController.FullVersionListener() {
			@Override public void onInstallRequested() {
				// Result code 11 tells the caller that the full version install was requested; no
				// landscape is returned.
				finishWithResult(null, null, 11);
			}
		});

        // Cards are square, 126dp on each side, converted to pixels for this display.
        int itemSize = LayoutUtils.convertDipToPixels(this, 126);
        picker.setItemSize(itemSize, itemSize);
        picker.setSelectedUrl(selectedLandscapeId);
        if (!TextUtils.isEmpty(resolvedLocationId)) picker.setLocationId(resolvedLocationId);

        // init runs after the size, selected URL and location id are set, since those are
        // configured beforehand.
        picker.init(this);

        if (added) {
            picker.scrollToNewItem();
        } else {
            picker.scrollToSelected();
        }
    }

    /**
     * Returns the index of the first item that matches, or -1. A null selectedId matches the
     * locked default entry; any other id is compared ignoring case. Example: with
     * [Default(locked), A, B], null gives 0 and "a" gives 1.
     */
    private int findLandscapeIndex(String selectedId) {
        int result = -1;
        for (int i = 0; i < items.size(); i++) {
            LandscapeItem item = items.get(i);
            if (item.locked && selectedId == null) {
                result = i;
                break;
            }
            if (item.id.equalsIgnoreCase(selectedId)) {
                result = i;
                break;
            }
        }
        return result;
    }

    @SuppressLint("NewApi") @Override
    public View onCreateView(View view, String name, Context context, AttributeSet attrs) {
        // Below API 11 it returns null, which leaves view creation to the inflater.
        return ((Build.VERSION.SDK_INT >= 11) ? super.onCreateView(view, name, context, attrs) : null);
    }

    @Override
    protected void onDestroy() {
        if (launcher != null) {
            launcher.setListener(null);
            launcher.reset();
            launcher = null;
        }
		if (picker != null) {
			picker.onDestroy();
			picker = null;
		}
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
        if (item.getItemId() == android.R.id.home) {
			onBackPressed();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

	/**
	 * Back first only closes an open hint popup; a second press goes on to the steps below.
	 */
	@Override public void onBackPressed() {
		if (hintPopup != null) {
			hintPopup.dismiss();
			hintPopup = null;
			return;
		}
		// If the picker has a running countdown, back cancels it and the screen stays open;
		// otherwise the screen ends with RESULT_CANCELED.
		if (picker == null || !picker.cancelCountdown())
		{
			finishWithResult(null, null, Activity.RESULT_CANCELED);
		}
	}

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.device_gallery:
				browseForPhoto();
				break;
			case R.id.camera:
				openCamera();
				break;
			case R.id.landscape_gallery:
				browseForLandscape();
				break;
		}
	}

	private void launchPhotoPicker() {
        // Code 3 routes the picker result to onPhotoPicked.
        launcher.requestCode = 3;
		launcher.openPhotoPicker();
	}

	private void openCamera() {
		if (discovery) AppContext.getInstance().analytics.logEvent("lo_discovery_open_camera", new Bundle());

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// With no app able to handle image capture, nothing happens.
		if (intent.resolveActivity(getPackageManager()) != null) {
			if (Build.VERSION.SDK_INT >= 24) {
				File file = createCameraFile();
				if (file == null) {
					Toast.makeText(this, RsLocale.translate("Error"), Toast.LENGTH_SHORT).show();
					return;
				}
				cameraUri = FileProvider.getUriForFile(this, "yo.app.fileprovider", file);
			}
			else {
				// Older devices write straight into the public Pictures folder, as
				// camera_landscape_<timestamp>.jpg.
				File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
				cameraUri = Uri.fromFile(new File(storageDir, createCameraFileName() + ".jpg"));
			}

			if (cameraUri == null) {
				Toast.makeText(this, RsLocale.translate("Error"), Toast.LENGTH_SHORT).show();
			}
			else {
				intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
				// Code 2 routes the capture result to onCameraResult.
				startActivityForResult(intent, 2);
			}
		}
	}

	private String createCameraFileName() {
		// The timestamp is in yyyyMMdd_HHmmss form, with the device's default locale and time
		// zone.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		//noinspection SpellCheckingInspection
		return "camera_landscape_" + timeStamp;
	}

	private File createCameraFile()   {
		return FileUtils.createCacheTempFile(this, createCameraFileName(), ".jpg");
	}


	private void editCurrentLandscape() {
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// The landscape to edit comes from the launching intent; with no id, nothing is started.
		String landscapeId = extras.getString("extra_current_landscape", null);
		if (!TextUtils.isEmpty(landscapeId)) {
			Intent skyEraserIntent = SkyEraserActivity.createLandscapeIntent(this, landscapeId);
			startActivityForResult(skyEraserIntent, 8);
		}
	}

    private void selectLandscape(String landscapeId, String landscapeName) {
		finishWithResult(landscapeId, landscapeName, Activity.RESULT_OK);
	}

	/**
	 * Every way this screen closes ends up here. The result always holds the id and name (either
	 * may be null) and the modified, unlocked and discovery flags.
	 */
	private void finishWithResult(String landscapeId, String landscapeName, int result) {
		Intent resultData = new Intent();
		resultData.setClass(this, LandscapeOrganizerActivity.class);
		resultData.putExtra("selectedLandscapeId", landscapeId);
		resultData.putExtra("extra_landscape_name", landscapeName);
		resultData.putExtra("extra_landscape_modified", landscapeModified);
		resultData.putExtra("extra_landscape_unlocked", unlocked);
		resultData.putExtra("extra_gallery_and_camera_buttons_discovery", discovery);

		setResult(result, resultData);
		finish();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty permissions array, which happens when the request is interrupted, is ignored.
		if (permissions != null && permissions.length != 0) {
			Log2.log("LandscapeOrganizerActivity", "onRequestPermissionsResult(), permissions[0]="+permissions[0]+", grantResults[0]="+grantResults[0]);
			// A result is handed on only to the pending request with the same code; anything else
			// is dropped.
			if (pendingPermission != null && pendingPermission.requestCode == requestCode) pendingPermission.onPermissionResult(permissions, grantResults);
		}
	}

	@Override protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (lastResult != null) outState.putParcelable(lastResultKey, lastResult);
		// Keeps the camera target so that a capture can still be handled if the activity is
		// recreated while the camera is open.
		if (cameraUri != null) outState.putParcelable("extra_last_picture_uri", cameraUri);
		outState.putBoolean("extra_gallery_and_camera_buttons_discovery", discovery);
	}

	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The restored values overwrite those read in onCreate, including the discovery flag.
		if (savedInstanceState.containsKey(lastResultKey)) {
			lastResult = savedInstanceState.getParcelable(lastResultKey);
		}
		if (savedInstanceState.containsKey("extra_last_picture_uri")) {
			cameraUri = savedInstanceState.getParcelable("extra_last_picture_uri");
		}
		discovery = savedInstanceState.getBoolean("extra_gallery_and_camera_buttons_discovery", false);
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log2.log("LandscapeOrganizerActivity", "onActivityResult: requestCode=%d, resultCode=%d", requestCode, resultCode);
        switch (requestCode)
        {
	        case 1:
	        	onLandscapeResult(resultCode, data);
				break;
			case 2:
				onCameraResult(resultCode, data);
				break;
			case 3:
				onPhotoPicked(resultCode, data);
				break;
	        case 8:
	        	onSkyEraserResult(resultCode, data);
				break;
        }
    }

	/**
	 * A gallery result is either an image, which opens in the sky eraser with its source kept, or
	 * a landscape whose URI string becomes the selected id.
	 */
	private void onLandscapeResult(int resultCode, Intent data) {
		lastResult = null;
		if (resultCode == Activity.RESULT_OK) {
			lastResult = data;
			if (data.getBooleanExtra("extra_is_image", false)) {
				openSkyEraser(lastResult.getData(), false, false);
			}
			else {
				if (data.getBooleanExtra("extra_current_landscape_updated", false)) landscapeModified = true;
				selectLandscape(data.getData().toString(), null);
			}
		}
	}

	private void onCameraResult(int resultCode, Intent intent) {
		if (discovery) AppContext.getInstance().analytics.logEvent("lo_discovery_camera_result", new Bundle());
		if (resultCode == RESULT_OK) {
			// cameraUri is cleared after use, so a repeated result cannot open the same capture
			// twice.
			if (cameraUri != null) {
				openSkyEraser(cameraUri, true, true);
				cameraUri = null;
				discovery = false;
			}
		}
	}

    /**
     * Opens a photo for a new landscape. removeSource is true only for camera captures, so picked
     * or gallery images are left in place; the result returns under code 8.
     */
    private void openSkyEraser(Uri uri, boolean removeSource, boolean isCameraPhoto) {
		if (discovery) AppContext.getInstance().analytics.logEvent("lo_discovery_open_photo_in_se", new Bundle());

		// Current sky eraser settings travel with the intent as extra_params, and the returned
		// bundle is applied back in restoreSkyEraserParams.
		Bundle bundle = new SkyEraserSettings().toBundle();

		Intent intent = new Intent(LandscapeOrganizerActivity.this, SkyEraserActivity.class);
		intent.setAction("yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO");
        intent.setData(uri);
		if (bundle != null) {
			intent.putExtra("extra_params", bundle);
		}
		intent.putExtra("param_remove_source", removeSource);
		intent.putExtra("discovery", removeSource);
		intent.putExtra("extra_is_camera_photo", isCameraPhoto);
		startActivityForResult(intent, 8);
    }

	private void onSkyEraserResult(int resultCode, Intent data) {
        // Anything other than an OK result flagged param_landscape_updated is ignored, and the
        // screen stays open.
        if (resultCode == Activity.RESULT_OK && data.getBooleanExtra("param_landscape_updated", false)) {
			AppSettings.markPhotoLandscapeMade();
			Host.getInstance().analytics.setUserProperty("photo_landscape_made", "true");

			restoreSkyEraserParams(data);

			// The result data URI is used as the landscape id, both for the collection lookup and
			// for the returned selection.
			String landscapeId = data.getData().toString();
			NameGenerator names = new NameGenerator(this);
			// A new photo landscape is read from its file into the collection, as an opened archive is.
			if (LandscapeInfoCollection.geti().get(landscapeId) == null) names.loadLandscapeFromZip(names.new PhotoSourceResult(), data.getData());
			LandscapeInfo info = LandscapeInfoCollection.geti().get(landscapeId);
			File file = names.getThumbnailFile(info);
			// The landscape changed, so its cached thumbnail is dropped from Picasso's cache and
			// the thumbnail file is deleted.
			Picasso.with(this).invalidate(file);
			file.delete();

			landscapeModified = true;
			selectLandscape(landscapeId, null);
        }
    }

	private void restoreSkyEraserParams(Intent data) {
		// Returns early when the result has no extras or no params bundle; otherwise the bundle is
		// passed to SkyEraserSettings.applyBundle.
		if (data.getExtras() == null || !data.hasExtra("extra_params")) return;
		Bundle bundle = data.getBundleExtra("extra_params");
		SkyEraserSettings params = new SkyEraserSettings();
		params.applyBundle(bundle);
	}

	private void onPhotoPicked(int resultCode, Intent data) {
		if (discovery) AppContext.getInstance().analytics.logEvent("lo_discovery_photo_selected", new Bundle());

		// A cancelled pick clears lastResult; an OK result without data is ignored.
		if (resultCode != Activity.RESULT_OK) {
			lastResult = null;
		} else if (data!= null) {
			lastResult = data;
			openSkyEraser(lastResult.getData(), false, false);
			discovery = false;
		}
	}

	@SuppressLint("NewApi")
	private void browseForPhoto() {
		if (discovery) AppContext.getInstance().analytics.logEvent("lo_discovery_browse_for_photo", new Bundle());

		// Permission code 2 here is separate from the activity result codes; the picker opens at
		// once if the permission is already held.
		PermissionRequest request = new PermissionRequest(this, 2, new Runnable() {
			@Override public void run() {
				launchPhotoPicker();
			}
		}, Manifest.permission.READ_EXTERNAL_STORAGE, RsLocale.translate("A permission required to open files"));
		request.request();
	}

	@SuppressLint("NewApi")
	public void browseForLandscape() {
		if (discovery) AppContext.getInstance().analytics.logEvent("lo_discovery_browse_for_land", new Bundle());

		// Permission code 1 guards the landscape gallery in the same way.
		PermissionRequest request = new PermissionRequest(this, 1, new Runnable() {
			@Override public void run() {
				launchLandscapeGallery();
			}
		}, Manifest.permission.READ_EXTERNAL_STORAGE, RsLocale.translate("A permission required to open files"));
		request.request();
	}

	private void launchLandscapeGallery() {
		// Code 1 routes the gallery result to onLandscapeResult.
		launcher.requestCode = 1;
		launcher.openGallery();
	}

	@Override
	protected void onStop() {
		super.onStop();

		FirebaseUserActions.getInstance().end(getIndexAction());
	}
	@Override
	protected void onResume() {
		super.onResume();

		// Any layout change of the highlight section rechecks whether the hint should be shown.
		findViewById(R.id.highlight_section).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				refreshHint();
			}
		});

		// Posted so that the hint and the photo browser start after layout, once the button sizes
		// are known.
		grid.post(new Runnable() {
			@Override
			public void run() {
				refreshHint();
				// openGalleryOnStart is reset here, so only the first resume opens the photo
				// browser.
				if (openGalleryOnStart) {
					openGalleryOnStart = false;
					browseForPhoto();
				}
			}
		});


		if (picker != null) picker.onResume();
	}

	@Override protected void onPause() {
		if (picker != null) picker.onPause();
		super.onPause();
	}

	/**
	 * Shows the hint only in discovery mode and only if none is open; the dismiss listener clears
	 * hintPopup, which lets a later call show it again.
	 */
	private void refreshHint() {
		if (discovery && hintPopup == null) showHintPopup();
	}

	private void showHintPopup() {
		// Each highlight animation is created and started only once, until the popup's dismissal
		// stops it and clears it.
		if (deviceGalleryHighlight == null) {
			deviceGalleryHighlight = new ViewAnimationHelper(findViewById(R.id.device_gallery));
			deviceGalleryHighlight.start();
		}
		if (cameraHighlight == null) {
			cameraHighlight = new ViewAnimationHelper(findViewById(R.id.camera), true);
			cameraHighlight.start();
		}

		// The grid is covered while the hint is up; dismissal hides the cover again.
		findViewById(R.id.grid_hide_view).setVisibility(View.VISIBLE);

		String text = RsLocale.translate("Open a photo or take a picture");

		View view = LayoutInflater.from(this).inflate(R.layout.popup_hint, null);
		TextView textView = (TextView) view.findViewById(R.id.message);
		textView.setText(text);

		final PopupWindow popup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.setAnimationStyle(R.style.PopupHintAnimation);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			popup.setElevation(10);
		}

		popup.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.popup_background));
		popup.setOutsideTouchable(true);

		// The popup is twice as wide as the device gallery button, which is only known after
		// layout.
		popup.setWidth(findViewById(R.id.device_gallery).getWidth() * 2);

		// Dismissal undoes everything showHintPopup set up, so the next call starts from scratch.
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override public void onDismiss() {
				if (deviceGalleryHighlight != null) {
					deviceGalleryHighlight.stop();
					deviceGalleryHighlight = null;
				}
				if (cameraHighlight != null) {
					cameraHighlight.stop();
					cameraHighlight = null;
				}
				hintPopup = null;
				findViewById(R.id.grid_hide_view).setVisibility(View.GONE);
			}
		});

		int margin = getResources().getDimensionPixelSize(R.dimen.base_content_margin);

		// Anchored below the buttons section, offset by the base content margin on both axes.
		popup.showAsDropDown(findViewById(R.id.buttons_section), margin, margin);
		hintPopup = popup;
	}

	public Action getIndexAction() {
		return Actions.newView("LandscapeOrganizer", "http://[ENTER-YOUR-URL-HERE]");
	}

	@Override
	public void onStart() {
		super.onStart();


		FirebaseUserActions.getInstance().start(getIndexAction());
	}

	private void updateGalleryButton() {
		// The landscape gallery button is shown only when the sky eraser has landscape files; this
		// runs after a permission is granted.
		int visibility = launcher.isSkyEraserAvailable() ? View.VISIBLE : View.GONE;
		View galleryButton = findViewById(R.id.landscape_gallery);
		galleryButton.setVisibility(visibility);
	}

	/**
	 * One grid entry. The grid shows toString, which returns the name, and locked marks the
	 * location default entry.
	 */
	public static class LandscapeItem {
		public String name;
		public String id;
		private boolean locked;

		public LandscapeItem(String name, String id) {
			this.name = name;
			this.id = id;
		}

		public LandscapeItem(String name, String id, boolean locked) {
			this(name, id);
			this.locked = locked;
		}

		@Override
		public String toString() {
			return name;
		}

		public boolean isBuiltIn() {
			// True only for ids starting with "com.yowindow"; a null id gives false.
			return id != null && id.startsWith("com.yowindow");
		}
	}

	/**
	 * Asks for one runtime permission and then runs onGranted. A denial shows a dialog whose Retry
	 * asks again.
	 */
	private class PermissionRequest {
		private final Activity activity;
		public int requestCode;
		public Runnable onGranted;
		private final String permission;
		private final String rationale;

		public PermissionRequest(Activity activity, int requestCode, Runnable onGranted, String permission, String rationale) {
			this.activity = activity;
			this.requestCode = requestCode;
			this.onGranted = onGranted;
			this.permission = permission;
			this.rationale = rationale;
		}

		@SuppressLint("NewApi")
		public void request() {
			// Below API 23 permissions are granted at install, so the action runs at once.
			if (Build.VERSION.SDK_INT < 23 || checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
				onGranted.run();
			} else {
				// Registers itself first so that onRequestPermissionsResult can find it by
				// requestCode.
				pendingPermission = this;
				requestPermissions(new String[]{permission}, requestCode);
			}
		}

		private void onPermissionResult(String[] permissions, int[] grantResults) {
			// Cleared before anything else, so a retry from the rationale dialog can register
			// again.
			pendingPermission = null;

			// Only the first grant result is read, since exactly one permission was requested.
			boolean granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
			if (!granted) {
				showRationale();
			} else {
				// The gallery button visibility is refreshed before the action runs, because the
				// file check depends on the permission just granted.
				updateGalleryButton();
				onGranted.run();
			}

		}

		private void showRationale() {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			String title = RsLocale.translate(RsLocale.translate("Landscapes"));
			builder.setMessage(RsLocale.translate(rationale))
					.setCancelable(true).setTitle(title)
					.setNegativeButton(RsLocale.translate("Cancel"), new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
						}
					})
					.setPositiveButton(RsLocale.translate("Retry"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Retry starts the same request again, with the same code and action.
							request();
						}
					});
			builder.create().show();
		}


	}
}
