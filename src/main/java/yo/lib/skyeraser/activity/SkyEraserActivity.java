package yo.lib.skyeraser.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import rs.lib.Log2;

import yo.lib.R;
import yo.lib.skyeraser.core.LandscapeSaveTask;
import yo.lib.skyeraser.core.NameGenerator;
import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.editor.PhotoEditorListener;
import yo.lib.skyeraser.ui.editor.BaseFragment;
import yo.lib.skyeraser.ui.editor.BooleanStore;
import yo.lib.skyeraser.ui.editor.EditorCallbacks;
import yo.lib.skyeraser.ui.editor.OrientationListener;
import yo.lib.skyeraser.ui.transition.FragmentNavigator;
import yo.lib.skyeraser.ui.view.ProgressView;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;

/**
 * The sky eraser: makes a photo landscape from a photo (pick, crop, erase the sky, horizon,
 * properties, save) and edits a saved one. It holds the photo data and leads the screens of
 * FragmentNavigator from one step to the next; the result carries the landscape id as its data.
 */
public class SkyEraserActivity extends AppCompatActivity implements EditorCallbacks, OrientationListener,
        PhotoEditorListener, BooleanStore {
    public static final String ACTION_OPEN_NEW_PHOTO = "yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO";
    public static final String ACTION_OPEN_ANY = "action_open_any";
    public static final String ACTION_EDIT_LANDSCAPE = "yo.skyeraser.activity.ACTION_EDIT_LANDSCAPE";
    public static final String ACTION_PROPERTIES = "yo.skyeraser.activity.ACTION_PROPERTIES";
    public static final String EXTRA_LANDSCAPE_ID = "extra_landscape_id";
    private static final int RC_PICK_PHOTO = 100;

    // screen and step codes the editor screens report: the erase screen is opened by 8 and
    // reports 3 when done; the crop screen moves on to step 1 (horizon), the horizon screen to
    // step 2 (properties)
    private static final int STEP_HORIZON = 1;
    private static final int STEP_PROPERTIES = 2;
    private static final int SCREEN_ERASE_DONE = 3;
    private static final int SCREEN_ERASE = 8;

    public boolean analyticsEnabled = true;
    public boolean discoveryMode;

    private final Handler myHandler = new Handler(Looper.getMainLooper());
    private NameGenerator myNameGenerator;
    private NameGenerator.ActionCallback myTool;
    private PhotoData myPhotoData;
    private ProgressView myProgressView;
    /**
     * Empty unless the intent brings extra_params. It goes back to the caller with the result and
     * stores the flags of BooleanStore.
     */
    private Bundle myParams = new Bundle();
    private boolean myLandscapeUpdated;

    public static Intent createLandscapeIntent(Context context, String landscapeId) {
        Intent intent = new Intent(context, SkyEraserActivity.class);
        intent.setAction(ACTION_EDIT_LANDSCAPE);
        intent.putExtra(EXTRA_LANDSCAPE_ID, landscapeId);
        return intent;
    }

    public static void startForProperties(Activity activity, String landscapeId, int requestCode) {
        Intent intent = new Intent(activity, SkyEraserActivity.class);
        intent.setAction(ACTION_PROPERTIES);
        intent.putExtra(EXTRA_LANDSCAPE_ID, landscapeId);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sky_eraser_activity);
        myProgressView = (ProgressView) findViewById(R.id.progress_view);
        myNameGenerator = new NameGenerator(this);
        Intent intent = getIntent();
        discoveryMode = intent.getBooleanExtra("discovery", false);
        // Replaced only when the extra is present.
        if (intent.hasExtra("extra_params")) {
            myParams = intent.getBundleExtra("extra_params");
        }
        // On recreation the fragment manager restores the screens; opening again would stack a
        // second set.
        if (savedInstanceState == null) {
            open(intent);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Kept as the activity's intent, so getFlag reads the new extras.
        setIntent(intent);
        open(intent);
    }

    private void open(Intent intent) {
        FragmentManager fm = getSupportFragmentManager();
        String action = intent.getAction();
        // Both actions need a landscape that exists. An unknown id closes with RESULT_CANCELED.
        if (ACTION_EDIT_LANDSCAPE.equals(action) || ACTION_PROPERTIES.equals(action)) {
            LandscapeInfo info = LandscapeInfoCollection.geti().get(intent.getStringExtra(EXTRA_LANDSCAPE_ID));
            if (info == null) {
                close();
                return;
            }
            // No source uri, so hasSourceUri() is false: deliverResult and moveNext then treat
            // this as an edit of a saved landscape.
            myPhotoData = new PhotoData(info, null);
            if (ACTION_PROPERTIES.equals(action)) {
                FragmentNavigator.showPropertiesScreen(fm, true, true);
            } else {
                FragmentNavigator.showEraserScreen(fm, false, false);
            }
        } else if (intent.getData() != null) {
            openPhoto(myNameGenerator.parseIntent(intent));
        } else {
            // If the chooser cannot be started, the exception is logged and the activity closes as
            // cancelled.
            try {
                startActivityForResult(myNameGenerator.createChooserIntent(), RC_PICK_PHOTO);
            } catch (Exception e) {
                Log2.logException(e);
                close();
            }
        }
    }

    private void openPhoto(NameGenerator.PhotoSourceResult source) {
        if (!source.isSuccess()) {
            close();
            return;
        }
        // The source uri is kept only when the landscape has no local file. A landscape already on
        // disk opens as an edit, like ACTION_EDIT_LANDSCAPE.
        myPhotoData = new PhotoData(source.getLandscapeInfo(), source.getLandscapeInfo() != null
                && source.getLandscapeInfo().getLocalPath() != null ? null : source.uri);
        FragmentNavigator.showBaseScreen(getSupportFragmentManager(), false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_PICK_PHOTO) {
            NameGenerator.PhotoSourceResult source = myNameGenerator.handleActivityResult(requestCode, resultCode, data);
            // openPhoto closes the activity when the result is not a success.
            openPhoto(source);
        }
    }

    @Override
    public void onBackPressed() {
        android.support.v4.app.Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.sky_eraser_fragment_container);
        // While a screen reports itself busy, back presses are dropped, so its work is not cut
        // short.
        if (fragment instanceof BaseFragment && ((BaseFragment) fragment).isBusy()) {
            return;
        }
        super.onBackPressed();
    }

    public ProgressView getProgressView() {
        return myProgressView;
    }

    // EditorCallbacks

    @Override
    public void onDone() {
        finish();
    }

    @Override
    public void onRotate(int rotationSteps) {
        goToStep(rotationSteps);
    }

    /**
     * Closes with the landscape file as the result, once it has one.
     */
    @Override
    public void finish() {
        // Without a saved file no result is set, and the caller gets the default RESULT_CANCELED.
        if (myPhotoData != null && myPhotoData.landscapeInfo != null && myPhotoData.landscapeInfo.getLocalPath() != null) {
            Intent result = new Intent();
            result.setData(Uri.parse("file://" + myPhotoData.landscapeInfo.getLocalPath()));
            result.putExtra("extra_params", myParams);
            result.putExtra("param_landscape_updated", myLandscapeUpdated);
            // The same flag goes out under both keys.
            result.putExtra("extra_has_changes", myLandscapeUpdated);
            setResult(RESULT_OK, result);
        }
        super.finish();
    }

    @Override
    public void close() {
        // Calls super.finish directly, so no result data is added, even after a save.
        setResult(RESULT_CANCELED);
        super.finish();
    }

    @Override
    public void goBack(int step) {
        FragmentManager fm = getSupportFragmentManager();
        // closes when there is no screen left to go back to
        if (!fm.popBackStackImmediate() || fm.findFragmentById(R.id.sky_eraser_fragment_container) == null) {
            // Calls finish, not close, so a landscape saved so far still goes back as the result.
            finish();
        }
    }

    @Override
    public void finishEditing() {
        finish();
    }

    // OrientationListener

    @Override
    public void onOrientationChanged(int orientation) {
    }

    @Override
    public void openScreen(int screen) {
        // Other screen codes are ignored.
        if (screen == SCREEN_ERASE) {
            FragmentNavigator.showEditorScreen(getSupportFragmentManager(), true, false, false);
        }
    }

    @Override
    public void goToStep(int step) {
        FragmentManager fm = getSupportFragmentManager();
        if (step == STEP_HORIZON) {
            FragmentNavigator.showCompactPreview(fm, true);
        } else if (step == STEP_PROPERTIES) {
            FragmentNavigator.showPropertiesScreen(fm, true, true);
        }
    }

    @Override
    public void deliverResult(int screen) {
        // Other codes are ignored.
        if (screen == SCREEN_ERASE_DONE) {
            // a new photo goes on to cropping; a saved landscape returns to its list of edits
            if (myPhotoData.hasSourceUri()) {
                FragmentNavigator.showCropScreen(getSupportFragmentManager(), false, true, true);
            } else {
                goBack(screen);
            }
        }
    }

    @Override
    public void moveNext(int step) {
        // a new photo is done once its properties are saved; an edit returns to the screen before
        if (myPhotoData.hasSourceUri()) {
            finish();
        } else {
            goBack(step);
        }
    }

    // PhotoEditorListener

    /**
     * Loads the photo and its mask when they are not in memory, off the main thread, then hands
     * the photo data to the callback on the main thread.
     */
    @Override
    public void applyEdit(int editType, boolean isPreview, final PhotoCallback callback) {
        // Captured here, so the thread and the callback work on the same PhotoData even if
        // myPhotoData is replaced meanwhile.
        final PhotoData photoData = myPhotoData;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (photoData.isRecycled() || photoData.fullBitmap == null) {
                        myNameGenerator.loadPhotoData(photoData);
                    }
                } catch (Exception e) {
                    // A load failure is only logged; the callback still gets the photo data,
                    // loaded as far as it went.
                    Log2.logException(e);
                }
                myHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Skipped once the activity is finishing, so no screen is updated while it
                        // closes.
                        if (!isFinishing()) {
                            callback.onPhotoData(photoData);
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void setTool(NameGenerator.ActionCallback tool) {
        myTool = tool;
    }

    @Override
    public NameGenerator getNameGenerator() {
        return myNameGenerator;
    }

    @Override
    public PhotoData getPhotoData() {
        return myPhotoData;
    }

    @Override
    public void saveLandscape(final NameGenerator.ActionCallback callback) {
        new LandscapeSaveTask(this, myPhotoData, new NameGenerator.ActionCallback() {
            @Override
            public void onComplete() {
                // Set before the callbacks, so a finish started from them already reports the
                // update.
                myLandscapeUpdated = true;
                if (myTool != null) {
                    myTool.onComplete();
                }
                callback.onComplete();
            }
        }).execute();
    }

    // BooleanStore

    @Override
    public void setFlag(String name, boolean value) {
        // Keeps the field in step with the same flag in myParams; finish reads the field.
        if ("param_landscape_updated".equals(name)) {
            myLandscapeUpdated = value;
        }
        myParams.putBoolean(name, value);
    }

    @Override
    public boolean getFlag(String name, boolean defaultValue) {
        // A flag set during this run wins over the intent's extra, which wins over defaultValue.
        if (myParams.containsKey(name)) {
            return myParams.getBoolean(name);
        }
        return getIntent().getBooleanExtra(name, defaultValue);
    }
}
