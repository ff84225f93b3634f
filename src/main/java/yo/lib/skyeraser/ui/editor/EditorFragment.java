/*
 * Runs the sky-erasing editor screen: it loads a photo into a DrawingView, guides the user through
 * selecting sky with a yellow marker and erasing it with a red one, and hands the resulting mask
 * back to the shared photo data. A scene id (1 main tools, 2 yellow-marker selection, 3 selection
 * results) decides which bottom bar is inflated, and each bar installs its own ToolClickListener
 * subclass and a fresh ButtonStateHolder. DrawingView reports progress through the color-kill UI
 * callback, which sets the two step flags and moves from scene 2 to scene 3. Those flags decide
 * whether the Next button or the forward menu item delivers a result or shows a warning, and
 * storeMask is the single place where the edited mask and photo are written back.
 */
package yo.lib.skyeraser.ui.editor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.MenuRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.content.res.AppCompatResources;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rs.lib.AppContext;
import rs.lib.Log2;
import rs.lib.locale.RsLocale;

import yo.lib.R;
import yo.lib.radar.utils.LayoutUtils;
import yo.lib.skyeraser.activity.SkyEraserActivity;
import yo.lib.skyeraser.core.DrawingView;
import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.util.DebugUtils;
import yo.lib.skyeraser.util.Logger2;
import yo.lib.skyeraser.ui.transition.FragmentNavigator;
import yo.lib.skyeraser.ui.view.BottomBarButton;

/**
 * Receives clicks on the Next button itself and system UI visibility changes from the window's
 * decor view.
 */
public class EditorFragment extends BaseFragment implements View.OnClickListener, View.OnSystemUiVisibilityChangeListener, DrawingView.EditEventListener {
    private static final String TAG = EditorFragment.class.getCanonicalName();

    /**
     * Bundle keys under which the two step flags survive recreation; onSaveInstanceState writes
     * them and onCreateView reads them.
     */
    private static final String EXTRA_YELLOW_AREA_SELECTED = "EXTRA_YELLOW_AREA_SELECTED";
    private static final String EXTRA_RED_MARKER_DRAWN = "EXTRA_RED_MARKER_DRAWN";

    private ViewGroup bottomBar;
    private DrawingView drawingView;
    private Button nextButton;
    private ViewGroup toastSection;
    private View rootView;

    /**
     * Placeholder listener that does nothing; every setup*Bar method replaces it with that bar's
     * tool handler before any button is wired to it.
     */
    private View.OnClickListener toolClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            return;
        }
    };

    private ToolClickListener toolHandler;
    private ButtonStateHolder buttonHolder;
    /**
     * Shared by the undo and preview buttons on every bar, so their behavior does not change with
     * the scene; preview opens at level 1 with the current rotated photo.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            if (viewId == R.id.undoButton) {
                drawingView.undo(); //undo previous brush stroke
            } else if (viewId == R.id.previewButton) {
                FragmentNavigator.showPreviewWithDefaultLevel(getFragmentManager(), 1, drawingView.getRotatedPhoto());
            }
        }
    };


    /**
     * Installed on the DrawingView by setupColorKillCallback and removed by stopDrawing, so these
     * callbacks only reach the fragment between a selection start and the next stop.
     */
    private DrawingView.ColorKillerUiCallback colorKillCallback = new DrawingView.ColorKillerUiCallback() {
        @Override
        public void onUndoStackChanged() {
            Logger2.logVerbose("EditorFragment", "onSelectAreaModeEnabled");
            yellowAreaSelected = true;
            getPhotoData().setEdited(true);
            showEraseStep();
            switchScene(3);
        }

        @Override
        public void onEraseApplied() {
            // Red strokes only count in the results scene. Any length above zero marks step 2 as
            // done, but the praise toast needs more than 15 mm of path; at 320 dpi, 15 * 320 /
            // 25.4 is about 189, which the cast truncates to 188 px.
            if (sceneId == 3) {
                int length = drawingView.getColorKillRedPathLength();
                int minLength = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 15, getContext().getResources().getDisplayMetrics());
                if (length > 0) {
                    redMarkerDrawn = true;
                }
                if (length > minLength) {
                    showGoodJobMessage();
                }
            }
        }

        @Override
        public void onStrokeDiscarded() {
            showToast(toastSection, RsLocale.translate("First select this area with Yellow marker, then erase with Red one"));
        }

        @Override
        public void onColorKillPixelEntered() {
            Logger2.logVerbose("EditorFragment", "onColorKillStarted");
            // The bar stays disabled from the first tapped pixel until the stroke is added, so
            // scene buttons cannot be used mid-computation.
            beginColorKill();
        }

        @Override
        public void onColorKillStrokeAdded() {
            Logger2.logVerbose("EditorFragment", "onColorKillFinished");
            endColorKill();
        }

        @Override
        public void onUndoUnavailable() {
            showToastFor(toastSection, RsLocale.translate("Список измедонений пуст."), TimeUnit.SECONDS.toMillis(2));
        }

        @Override
        public void onUndoStarted() {
            showProgress();
        }

        @Override
        public void onUndoPerformed() {
            hideProgress();
        }
    };

    /**
     * Step flags checked by showIncompleteWarning: yellowAreaSelected means step 1 is done and
     * redMarkerDrawn means step 2 is done.
     */
    private boolean yellowAreaSelected;
    private boolean redMarkerDrawn;

    /**
     * Stays at -1 until updateMenu runs, and onCreateOptionsMenu inflates nothing while it is not
     * positive.
     */
    @MenuRes
    private int menuRes = -1;
    /**
     * Current scene (1, 2 or 3). It starts at -1, and recycle resets it to -1, so the next
     * showScene always rebuilds the bar.
     */
    private int sceneId = -1;

    private WeakReference<Bitmap> previewBitmap = new WeakReference<>(null);
    /**
     * One listener serves both buttons of the discard dialog and tells them apart by the button
     * constant.
     */
    private DialogClickListener dialogListener = new DialogClickListener(this);

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Discovery mode logs an analytics event; separately, a screen view for "SeEditor" is sent
        // whenever verboseLogging is off.
        if (getSkyEraserActivity().discoveryMode) {
            Bundle params = new Bundle();
            AppContext.getInstance().analytics.logEvent("dse_editor", params);
        }
        if (!verboseLogging) {
            Tracker tracker = AppContext.getInstance().tracker;
            tracker.setScreenName("SeEditor");
            tracker.send(new HitBuilders.AppViewBuilder().build());
        }
    }

    @Override
    public boolean isSavable() {
        return true;
    }

    @Override
    public void onPhotoDataLoaded(PhotoData photoData) {
        // The menu is chosen from sceneId before switchScene(2) runs below, so on a load with
        // sceneId still -1 it comes from hasSourceUri, not from the yellow-marker branch.
        updateMenu(photoData);

        int margin = LayoutUtils.convertDipToPixels(getContext(), 5);
        // Everything else depends on the view existing; after recycle nulls drawingView, a late
        // load leaves the screen as it is and skips the base class call.
        if (drawingView != null){
            drawingView.setMargins(margin, margin, margin, margin);

            drawingView.setPhotoRotation(photoData.landscapeInfo.getManifest().getRotation());
            drawingView.setPhoto(photoData.fullBitmap, photoData.previewBitmap);
            drawingView.setTouchEnabled(true);
            // Every load starts at the yellow-marker selection scene; switchScene does nothing if
            // scene 2 is already showing.
            switchScene(2);
            // With a source URI, an existing preview mask means both steps were done earlier, so
            // both flags are set and the Next button will not warn.
            if (photoData.hasSourceUri()) {
                nextButton.setText(RsLocale.translate("Next"));
                if (photoData.previewBitmap != null) {
                    yellowAreaSelected = true;
                    redMarkerDrawn = true;
                }
            } else {
                nextButton.setText(RsLocale.getDoneLabel());
            }
            // The preview bitmap, handed to the drawing view, is recycled once the step flags
            // above have read it.
            photoData.recyclePreviewBitmap();
            nextButton.setVisibility(View.VISIBLE);
            deliverPhotoData();
            super.onPhotoDataLoaded(photoData);
        }
    }

    private void deliverPhotoData() {
        // Looks at the topmost fragment in the activity's manager. When it is not this editor, it
        // is cast to PreviewFragment, so any other screen on top would throw a ClassCastException.
        List<Fragment> fragments = getActivity().getSupportFragmentManager().getFragments();
        Fragment nextScreen = fragments.get(fragments.size() - 1);
        if (!(nextScreen instanceof EditorFragment)){
            // another screen is on top: hand it the current photo
            Logger2.logVerbose("EditorFragment", "restorePreview: restoring ...");
            PreviewFragment preview = (PreviewFragment) nextScreen;
            preview.onPreviewReady(drawingView.getRotatedPhoto());
        }
    }

    private void updateMenu(PhotoData photoData) {
        // Scenes 2 and 3 share the yellow-marker menu. Otherwise a photo with a source URI gets
        // the forward menu and one without gets the main menu; invalidateOptionsMenu then runs
        // onCreateOptionsMenu with the new menuRes.
        if (sceneId == 3 || sceneId == 2){
            menuRes = R.menu.sky_eraser_yellow_marker_menu;
        } else {
            if (photoData.hasSourceUri()) {
                menuRes = R.menu.sky_eraser_forward;
            } else {
                menuRes = R.menu.sky_eraser_main_menu;
            }
        }
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        Logger2.logVerbose("EditorFragment", "onSystemUiVisibilityChange");
    }

    private void showScene(int scene, boolean force) {
        Logger2.logVerbose("EditorFragment", "showScene: force=%b, sceneId=%d, currentSceneId=%d", force, scene, sceneId);
        // A scene is rebuilt only when it changes or force is set, and only while attached with a
        // view; sceneId is updated only after a rebuild, so an early return leaves the old id in
        // place.
        if ((force || this.sceneId != scene) && getActivity() != null) {
            final ViewGroup container = (ViewGroup) getView();
            if (container == null) {
                return;
            }
            final LayoutInflater inflater = LayoutInflater.from(getActivity());
            switch (scene) {
                case 1:
                    setupMainBottomBar(inflater);
                    break;

                case 2:
                    setupYellowMarkerBar(inflater);
                    break;

                case 3:
                    setupResultsBar(inflater);
            }

            this.sceneId = scene;
        }
    }

    private void switchScene(int scene) {
        showScene(scene, false);
    }

    private void inflateBottomBar(@LayoutRes int res, LayoutInflater inflater) {
        // Old buttons are removed before inflating, and the holder is rebuilt, so
        // ButtonStateHolder always refers to the views of the bar now showing.
        bottomBar.removeAllViews();
        inflater.inflate(res, bottomBar, true);
        buttonHolder = new ButtonStateHolder(bottomBar);
    }

    /**
     * The bottom bar stays disabled while a yellow marker selection is computed.
     */
    private void beginColorKill() {
        setBottomBarButtonsEnabled(false);
    }

    private void endColorKill() {
        setBottomBarButtonsEnabled(true);
    }

    private void setBottomBarButtonsEnabled(boolean enabled) {
        // Only direct BottomBarButton children are toggled; other views in the bar keep their
        // state.
        for (int i = 0; i < bottomBar.getChildCount(); i++) {
            View child = bottomBar.getChildAt(i);
            if (child instanceof BottomBarButton) {
                child.setEnabled(enabled);
            }
        }
    }

    private void setButtonEnabled(int id, boolean enabled) {
        BottomBarButton button = (BottomBarButton) bottomBar.findViewById(id);
        if (button != null) {
            button.setEnabled(enabled);
        }
    }

    private void setupButton(int id, String title, @DrawableRes int icon, View.OnClickListener l) {
        // Each id passed here must exist in the current bar layout, because the result is used
        // without a null check; setButtonEnabled, by contrast, skips missing ids.
        BottomBarButton button = (BottomBarButton) bottomBar.findViewById(id);
        button.setCaption(title);
        button.setButtonDrawable(AppCompatResources.getDrawable(getActivity(), icon));
        button.setOnClickListener(l);
    }

    private void setupMainBottomBar(LayoutInflater inflater) {
        inflateBottomBar(R.layout.eraser_main_bottom_bar_items, inflater);
        // The handler is created before the buttons so the tool buttons receive the main tool
        // behavior.
        toolHandler = new MainToolHandler();
        toolClickListener = toolHandler;

        setupButton(R.id.undoButton, null, R.drawable.undo, buttonClickListener);

        setupButton(R.id.penButton, RsLocale.translate("Erase"), R.drawable.ic_red_pencil_with_outline, toolClickListener);
        setupButton(R.id.eraserButton, RsLocale.translate("Recover"), R.drawable.ic_blue_pencil_with_outline, toolClickListener);
        setupButton(R.id.smartEraserButton, "Trim", R.drawable.ic_red_eraser_with_outline, toolClickListener);
        // The Trim button is set up like the others but only shown when Log2.enabled is set.
        bottomBar.findViewById(R.id.smartEraserButton).setVisibility(Log2.enabled ? View.VISIBLE : View.GONE);
        setupButton(R.id.yellowPenButton, RsLocale.translate(RsLocale.translate("Select")), R.drawable.ic_yellow_pencil_with_outline, toolClickListener);

        setupButton(R.id.previewButton, RsLocale.translate("Preview"), R.drawable.ic_preview, buttonClickListener);

        // Red pen is the default tool here, matching the PEN brush set in onCreateView.
        buttonHolder.selectButton(R.id.penButton);
        updateTitle();
    }

    private void setupYellowMarkerBar(LayoutInflater inflater) {

        inflateBottomBar(R.layout.eraser_bottom_bar_yellow_marker_items, inflater);
        toolHandler = new YellowMarkerToolHandler();
        toolClickListener = toolHandler;

        setupButton(R.id.undoButton, null, R.drawable.undo, buttonClickListener);

        setupButton(R.id.penButton, RsLocale.translate("Erase"), R.drawable.ic_red_pencil_with_outline, toolClickListener);
        setupButton(R.id.eraserButton, RsLocale.translate("Recover"), R.drawable.ic_blue_pencil_with_outline, toolClickListener);
        setupButton(R.id.yellowPenButton, RsLocale.translate(RsLocale.translate("Select")), R.drawable.ic_yellow_pencil_with_outline, toolClickListener);

        setupButton(R.id.previewButton, RsLocale.translate("Preview"), R.drawable.ic_preview, buttonClickListener);

        buttonHolder.selectButton(R.id.yellowPenButton);

        // Any pending color-kill work is committed before a new selection starts; startSelection
        // then reattaches the UI callback that stopDrawing removed.
        stopDrawing();
        startSelection();

        updateTitle();
        // An unedited photo from a source URI must first get a yellow selection, so only the
        // Select and undo buttons stay enabled.
        if (getPhotoData().hasSourceUri() && !getPhotoData().getEdited()) {
            setBottomBarButtonsEnabled(false);
            setButtonEnabled(R.id.yellowPenButton, true);
            setButtonEnabled(R.id.undoButton, true);
        }

    }

    private void showSelectAreaHint() {
        // The callback is attached here, so each entry into selection, including after
        // stopDrawing, restores the callback path.
        setupColorKillCallback();
        showToast(toastSection, RsLocale.format("Step {0}.", new String[]{"1"}) + " " + RsLocale.translate("Tap the sky to select a portion of it"));
    }

    private void startSelection() {
        showSelectAreaHint();
        drawingView.startColorKillPixel();
    }

    private void setupResultsBar(LayoutInflater inflater) {
        inflateBottomBar(R.layout.eraser_bottom_bar_yellow_marker_results_items, inflater);
        toolHandler = new YellowMarkerToolHandler();
        toolClickListener = toolHandler;

        setupButton(R.id.undoButton, null, R.drawable.undo, buttonClickListener);

        setupButton(R.id.penButton, RsLocale.translate("Erase"), R.drawable.red_pencil_with_outline, toolClickListener);
        setupButton(R.id.eraserButton, RsLocale.translate("Recover"), R.drawable.blue_pencil_with_outline, toolClickListener);
        setupButton(R.id.yellowPenButton, RsLocale.translate(RsLocale.translate("Select")), R.drawable.ic_yellow_pencil_with_outline, toolClickListener);

        setupButton(R.id.previewButton, RsLocale.translate("Preview"), R.drawable.ic_preview, buttonClickListener);

        updateTitle();
        // Re-enables the whole bar, undoing the restriction the yellow-marker bar may have
        // applied.
        setBottomBarButtonsEnabled(true);
        buttonHolder.selectButton(R.id.yellowPenButton);
    }

    @Override
    public boolean isBusy() {
        // When the base class is not busy, back navigation is held only if there are edits to
        // undo; then the discard dialog decides. Without edits, the edits are reset and the host
        // closes if this screen finishes on exit.
        boolean busy = super.isBusy();
        if (!busy){
            if (drawingView.canUndo()){
                showDiscardDialog();
                busy = true;
            } else {
                drawingView.resetEdits();
                if (isFinishOnExit()){
                    getNavigationHost().close();
                }
            }
        }
        return busy;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (menuRes > 0) {
            inflater.inflate(menuRes, menu);
            localizeMenuTitles(menu);
            showOpenMenuItem(menu);
        }
    }

    private void localizeMenuTitles(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Menu titles from XML are used as translation keys and replaced by their translated
            // text.
            item.setTitle(RsLocale.translate(item.getTitle().toString()));
        }
    }

    private void showOpenMenuItem(Menu menu) {
        // The open item is only made visible in the sample app; in other apps it keeps the
        // visibility set in the menu resource.
        if (DebugUtils.isSampleApp(getActivity())) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.getItemId() == R.id.open) {
                    item.setVisible(true);
                }
            }
        }
    }

    @Override
    protected void finishSaving() {
        // Without a source URI, the result (code 3) is delivered here once saving finishes; with a
        // URI it is delivered from showIncompleteWarning.
        if (!getPhotoData().hasSourceUri()) {
            getStepHost().deliverResult(3);
        }
        super.finishSaving();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // Every branch except forward first calls stopDrawing, so pending color-kill work is
        // committed before leaving or saving.
        if (item.getItemId() == R.id.forward) {
            showIncompleteWarning();
        } else if (item.getItemId() == R.id.accept) {
            stopDrawing();
            finishWithResult();
        } else if (item.getItemId() == R.id.properties) {
            stopDrawing();
            storeMask();
            FragmentNavigator.showDefaultScreen(getFragmentManager(), true);
        } else if (item.getItemId() == R.id.open) {
            stopDrawing();
            Activity activity = getActivity();

            // The first screen is popped before the activity is restarted with the open-any
            // action; SINGLE_TOP reuses an instance already on top instead of stacking a new one.
            FragmentNavigator.popFirstScreen(getActivity().getSupportFragmentManager());

            Intent intent = new Intent(activity, SkyEraserActivity.class);
            intent.setAction("action_open_any");
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            activity.startActivity(intent);
        } else {
            stopDrawing();
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void finishWithResult() {
        // Touch stays disabled until onResume re-enables it, so no strokes land between storing
        // the mask and saving.
        drawingView.setTouchEnabled(false);
        stopDrawing();
        storeMask();
        ensureStorageAccess(true);
    }

    private void showIncompleteWarning() {
        String message = null;
        // Step 1 is checked first. For example, with yellowAreaSelected true and redMarkerDrawn
        // false, the message is the red-marker hint; with both true, the message stays null and
        // the mask is stored and the result delivered.
        if (!yellowAreaSelected) {
            message = RsLocale.translate("Tap the sky to select a portion of it");
        } else if (!redMarkerDrawn) {
            message = RsLocale.translate("Erase the sky - draw with Red marker over Yellow areas");
        }

        if (!TextUtils.isEmpty(message)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(message);
            builder.setCancelable(false);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        } else {
            stopDrawing();
            storeMask();
            getStepHost().deliverResult(3);
        }
    }

    private void storeMask() {
        Logger2.logVerbose("EditorFragment", "storeMask");
        // Replaces the photo data's preview mask with the view's result mask and its full bitmap
        // with the view's photo. It then clears the view's mask, so onDestroyView, which stores
        // only a non-null mask, does not store the same result twice.
        if (drawingView != null){
            if (drawingView.isPhotoLoaded() && getDataHolder().getPhotoData().previewBitmap != null) {
                getDataHolder().getPhotoData().recyclePreviewBitmap();
            }
            getDataHolder().getPhotoData().previewBitmap = drawingView.getResultMask();
            getDataHolder().getPhotoData().fullBitmap = drawingView.getPhoto();
            drawingView.setResultMask(null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    private void setupColorKillCallback() {
        drawingView.setColorKillerUiCallback(colorKillCallback);
    }

    @Override
    public void onDestroyView() {
        // Unsaved results are kept when the view is torn down, but only if the view still holds a
        // mask.
        if (drawingView != null && drawingView.getResultMask() != null){
            stopDrawing();
            storeMask();
        }
        super.onDestroyView();
    }

    @Override
    public void recycle() {
        Logger2.logVerbose("EditorFragment", "recycle");
        // After this, drawingView is null, so only methods that check it for null, such as
        // onPhotoDataLoaded and storeMask, can run until onCreateView sets up a new view.
        drawingView.releaseResources();
        drawingView = null;
        sceneId = -1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.sky_eraser_fragment, container, false);
        toastSection = (ViewGroup) layout.findViewById(R.id.toast_section);

        if (savedInstanceState != null) {
            // Each flag falls back to its current value when the key is missing from the bundle.
            yellowAreaSelected = savedInstanceState.getBoolean(EXTRA_YELLOW_AREA_SELECTED, yellowAreaSelected);
            redMarkerDrawn = savedInstanceState.getBoolean(EXTRA_RED_MARKER_DRAWN, redMarkerDrawn);
        }


        this.rootView = layout;

        Window window = getActivity().getWindow();

        View decorView = window.getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(this);

        DrawingView drawingView = (DrawingView) layout.findViewById(R.id.drawing);
        drawingView.setContext(getActivity());
        // The view starts with the red pen brush.
        drawingView.setBrushType(DrawingView.BrushType.PEN);
        this.drawingView = drawingView;

        bottomBar = (ViewGroup) layout.findViewById(R.id.sky_eraser_bottom_bar);

        setupColorKillCallback();

        // A measure spec of 0 is UNSPECIFIED with size 0, so the bar is measured at its natural
        // size before layout.
        bottomBar.measure(0, 0);

        nextButton = (Button) layout.findViewById(R.id.button);
        nextButton.setOnClickListener(this);

        return layout;
    }

    @Override
    protected String getTitle() {
        return RsLocale.translate("Erase the sky");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Touch is re-enabled only when a photo is already loaded, which reverses the disabling
        // done by finishWithResult.
        if (getPhotoData() != null && drawingView.isPhotoLoaded()) {
            drawingView.setTouchEnabled(true);
        }
    }

    @Override
    public void onEditRequested() {
        // Detaches this fragment as the edit listener, so no more edit events reach it.
        drawingView.setOnEditEventListener(null);
    }

    private void toggleMagicWandMode() {
        int mode = 1;
        // Alternates between modes 1 and 2: a current mode of 1 becomes 2, and any other value
        // becomes 1. updateMagicWandButton then shows the button selected only for mode 1.
        if (drawingView.getColorKillerMode() == mode) {
            mode = 2;
        }
        drawingView.setColorKillerMode(mode);
        updateMagicWandButton();
    }

    private void updateMagicWandButton() {
        if (drawingView.getColorKillerMode() == 1) {
            buttonHolder.selectButton(R.id.magicWandMode);
        } else {
            buttonHolder.deselectButton(R.id.magicWandMode);
        }
    }

    private void resetDrawing() {
        // Leaves pixel-selection mode so red-pen strokes erase over the selected area.
        drawingView.exitColorKillPixelMode();
        updateTitle();
    }

    private void stopDrawing() {
        // The callback is removed first, then any pending color-kill mask is committed and the
        // view returns to simple editing. Callbacks resume only after setupColorKillCallback runs
        // again, as it does in showSelectAreaHint.
        drawingView.setColorKillerUiCallback(null);
        if (drawingView.hasColorKillMask()) {
            drawingView.commitColorKill();
        }
        drawingView.setSimpleEditMode();
        hideToast();
        return;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button) {
            PhotoData data = getPhotoData();
            if (data != null) {
                // With a source URI, Next runs the same step check as the forward item; without
                // one it stores the mask and starts saving directly.
                if (data.hasSourceUri()) {
                    showIncompleteWarning();
                } else {
                    finishWithResult();
                }
            }
        }
    }

    private void showGoodJobMessage() {
        showToastFor(toastSection, RsLocale.translate("Good job."), TimeUnit.SECONDS.toMillis(3));
    }

    private void showEraseStep() {
        showToast(toastSection, RsLocale.format("Step {0}.", new String[]{"2"}) + " " + RsLocale.translate("Erase the sky - draw with Red marker over Yellow areas"));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(EXTRA_YELLOW_AREA_SELECTED, yellowAreaSelected);
        outState.putBoolean(EXTRA_RED_MARKER_DRAWN, redMarkerDrawn);
    }

    private void showRecoverHint() {
        showToast(toastSection, RsLocale.translate("Use Blue marker to recover."));
    }

    private abstract class ToolClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // A tool that returns true becomes the only selected button; toggles such as the magic
            // wand return false and manage their own selection.
            if (onToolClick(v.getId())) {
                buttonHolder.clearSelection();
                buttonHolder.selectButton(v.getId());
            }
        }

        protected abstract boolean onToolClick(int id);
    }

    private class MainToolHandler extends ToolClickListener {

        @Override
        protected boolean onToolClick(int id) {
            boolean select = true;
            if (id == R.id.penButton) {
                drawingView.setBrushType(DrawingView.BrushType.PEN);
            } else if (id == R.id.eraserButton) {
                drawingView.setBrushType(DrawingView.BrushType.ERASER);
            } else if (id == R.id.smartEraserButton) {
                drawingView.setBrushType(DrawingView.BrushType.SMART_ERASER);
            } else if (id == R.id.yellowPenButton) {
                // Choosing Select on the main bar moves to the yellow-marker scene; the handler
                // still returns true, and the button it selects belongs to the bar that
                // switchScene is replacing.
                switchScene(2);
            } else if (id == R.id.magicWandMode) {
                toggleMagicWandMode();
                select = false;
            }
            return select;
        }
    }

    private class YellowMarkerToolHandler extends ToolClickListener {

        @Override
        protected boolean onToolClick(int id) {
            boolean select = true;
            if (id == R.id.penButton) {
                resetDrawing();
                showEraseStep();
            } else if (id == R.id.eraserButton) {
                drawingView.enterColorKillAreaMode();
                showRecoverHint();
            } else if (id == R.id.yellowPenButton) {
                // Re-entering selection while it is already active does nothing; otherwise scene 2
                // is forced to rebuild even when sceneId is already 2.
                if (!buttonHolder.yellowPenButton.isSelected()) {
                    showScene(2, true);
                }
            } else if (id == R.id.magicWandMode) {
                toggleMagicWandMode();
                select = false;
            } else if (id == R.id.closeSeekBar) {
                // Closing the seek bar commits any pending work and returns to the main tool bar.
                exitToMainMenu();
            }
            return select;
        }

        private void exitToMainMenu() {
            stopDrawing();
            switchScene(1);
        }
    }

    private class ButtonStateHolder {
        private final View penButton;
        private final View eraserButton;
        private final View undoButton;
        private final View previewButton;
        private final View magicThresholdSeekBar;
        private final View smartEraserButton;
        private final View yellowPenButton;
        private final View magicWandModeButton;
        private List<View> selectedViews;

        /**
         * Any id missing from the inflated layout leaves its field null, and selectView and
         * deselectView skip null fields, so one holder type works for all three bar layouts.
         */
        ButtonStateHolder(View root) {
            this.penButton = root.findViewById(R.id.penButton);
            this.eraserButton = root.findViewById(R.id.eraserButton);
            this.undoButton = root.findViewById(R.id.undoButton);
            this.previewButton = root.findViewById(R.id.previewButton);
            this.magicThresholdSeekBar = root.findViewById(R.id.magic_threshold_seek_bar);
            this.smartEraserButton = root.findViewById(R.id.smartEraserButton);
            this.yellowPenButton = root.findViewById(R.id.yellowPenButton);
            this.magicWandModeButton = root.findViewById(R.id.magicWandMode);
            selectedViews = new ArrayList<>();
        }

        public void clearSelection() {
            for (View view : selectedViews) {
                view.setSelected(false);
            }
            selectedViews.clear();
        }

        /**
         * Adds to the current selection without clearing it; callers that want a single selection
         * call clearSelection first, as ToolClickListener does.
         */
        public void selectButton(int id) {
            selectView(this.penButton, id);
            selectView(this.eraserButton, id);
            selectView(this.smartEraserButton, id);
            selectView(this.yellowPenButton, id);
            selectView(this.magicWandModeButton, id);
        }

        public void deselectButton(int id) {
            deselectView(this.penButton, id);
            deselectView(this.eraserButton, id);
            deselectView(this.smartEraserButton, id);
            deselectView(this.yellowPenButton, id);
            deselectView(this.magicWandModeButton, id);
        }

        private void selectView(View view, int id) {
            if (view != null && view.getId() == id) {
                view.setSelected(true);
                selectedViews.add(view);
            }
        }

        private void deselectView(View view, int id) {
            if (view != null && view.getId() == id) {
                view.setSelected(false);
                selectedViews.remove(view);
            }
        }
    }

    private class DialogClickListener implements DialogInterface.OnClickListener {
        private final BaseFragment fragmentRef;

        public DialogClickListener(BaseFragment f) {
            this.fragmentRef = f;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Negative cancels the dialog. Positive discards the edits and pops the back stack
            // only while the fragment still has a manager, then dismisses the dialog.
            switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.cancel();
                    break;

                case DialogInterface.BUTTON_POSITIVE:
                    FragmentManager fm = fragmentRef.getFragmentManager();
                    if (fm != null) {
                        drawingView.resetEdits();
                        fm.popBackStack();
                    }
                    dialog.dismiss();
                    break;
                default:
                    Log.d(TAG, "Unsupported dialog button type: " + which);
                    break;
            }
        }
    }

    protected void showDiscardDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(RsLocale.translate("Warning"));
        builder.setMessage(RsLocale.translate("Your changes will be lost"));
        builder.setPositiveButton("OK", dialogListener);
        builder.setNegativeButton(RsLocale.translate("Cancel"), dialogListener);
        // Not cancelable, so the dialog is closed only through its OK or Cancel button.
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
