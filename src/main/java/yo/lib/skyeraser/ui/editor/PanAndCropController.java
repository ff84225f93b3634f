/*
 * Drives the pan, crop and rotate step for a landscape photo through a CropImageView. Each screen
 * orientation has its own pivot and visible ("undisclosed") size, stored in the manifest.
 * bindViews must run first, because setPhoto and the button logic use the views it finds. setPhoto
 * records a snapshot of both orientation infos, which isOrientationChanged later compares against.
 * On a configuration change, the current orientation's values are saved before switching, and the
 * new orientation's saved values are then applied. Rotating changes the manifest rotation, resets
 * the horizon and display parameters, and lays out the photo again.
 */
package yo.lib.skyeraser.ui.editor;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Handler;
import android.support.annotation.MenuRes;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import rs.lib.Log2;
import rs.lib.locale.RsLocale;
import rs.lib.render.Point2;
import rs.lib.render.Vec2;

import yo.lib.R;
import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.core.editor.CropImageView;
import yo.lib.skyeraser.util.Logger2;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeManifest;

public class PanAndCropController {
    /**
     * Static, so the hint is shown at most once across all controllers until finish() clears it.
     */
    private static boolean hintShown = false;
    @MenuRes
    private int menuRes = -1;
    private boolean finished;
    /**
     * Read only in bindViews, so setRotateVisible takes effect only if it is called first.
     */
    private boolean rotateVisible = true;
    private final BaseFragment fragment;
    private CropImageView cropView;
    /**
     * Read in bindViews and setPhoto, so setCropEnabled must be called before them.
     */
    private boolean cropEnabled = true;
    /**
     * Baseline taken in setPhoto. It is null before then, and isOrientationChanged returns false
     * while it is null.
     */
    private OrientationSnapshot snapshot;
    /**
     * A Configuration.ORIENTATION_* value. It chooses which manifest slot is stored and applied.
     */
    private int orientation;
    private Handler handler;
    private ViewGroup previewContainer;
    private View guideSection;
    private View rotateLeftView;
    private View rotateRightView;
    private int rotationCount = 0;
    private Button nextButton;

    public PanAndCropController(BaseFragment fragment) {
        this.fragment = fragment;
    }

    public void cancelCrop() {
        if (cropView != null) {
            cropView.resetCrop();
        }
    }

    public void bindViews(View root) {
        cropView = (CropImageView) root.findViewById(R.id.editor_view);
        cropView.setCropEnabled(cropEnabled);
        handler = new Handler();

        // Orientation is set before the photo is set up, because setupPhoto and
        // applyOrientationInfo depend on it.
        setCurrentOrientation(getResources().getConfiguration().orientation);
        previewContainer = (ViewGroup) root.findViewById(R.id.preview_container);
        cropView.setCropEventListener(new CropImageView.CropEventListener() {
            @Override
            public void onEditFinished() {
            }

            @Override
            public void onEditStarted() {
            }
        });

        guideSection = root.findViewById(R.id.guide_section);

        rotateLeftView = root.findViewById(R.id.rotate_left);
        rotateLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Direction 0 rotates by -90 degrees; direction 1, on the right button, rotates by
                // +90.
                rotate2(0);
            }
        });
        rotateLeftView.setVisibility(rotateVisible ? View.VISIBLE : View.INVISIBLE);

        rotateRightView = root.findViewById(R.id.rotate_right);
        rotateRightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rotate2(1);
            }
        });
        rotateRightView.setVisibility(rotateVisible ? View.VISIBLE : View.INVISIBLE);

        nextButton = (Button) root.findViewById(R.id.button);

        updateNextButton();
    }

    /**
     * Once finished, the button says Done and the accept menu is used; otherwise it says Next with
     * the forward menu.
     */
    private void updateNextButton() {
        if (finished) {
            menuRes = R.menu.sky_eraser_accept;
            nextButton.setText(RsLocale.getDoneLabel());
        } else {
            menuRes = R.menu.sky_eraser_forward;
            nextButton.setText(RsLocale.translate("Next"));
        }
    }

    private Resources getResources() {
        return fragment.getResources();
    }

    private void setCurrentOrientation(int value) {
        Logger2.logVerbose("PanAndCropController", "setCurrentOrientation: orientation=%d", value);

        orientation = value;

        cropView.setCurrentOrientation(orientation);
    }

    /**
     * Any direction other than 0 or 1 rotates by 0 but still resets the horizon and framing. The
     * crop view gets the manifest's new total rotation and no saved orientation info, then
     * rebuilds from the full bitmap.
     */
    private void rotate2(int direction) {
        rotationCount++;

        int rotateCounter = 0;
        if (direction == 0)
            rotateCounter = -90;
        else if (direction == 1)
            rotateCounter = +90;

        getEraserSession().landscapeInfo.getManifest().rotate(rotateCounter);

        getEraserSession().landscapeInfo.getManifest().resetHorizonLevel();
        cropView.setPhotoRotation(getEraserSession().landscapeInfo.getManifest().getRotation());
        resetPivotAndScale();

        cropView.setupPhoto(getEraserSession().fullBitmap, orientation);
    }

    private void resetPivotAndScale() {
        Logger2.logVerbose("PanAndCropController", "resetPivotAndScale");

        // Clears the manifest's display parameters and gives the view no orientation info, so no
        // old pivot or size is used after a rotation.
        getEraserSession().landscapeInfo.getManifest().resetDisplayModeParams();
        cropView.setLandscapeOrientationInfo(null);
    }

    private PhotoData getEraserSession() {
        return fragment.getPhotoData();
    }

    /**
     * Copies each orientation info through copy(), keeping null as null, as the baseline for
     * isOrientationChanged. nextButton is used unchecked here, so bindViews must run first.
     */
    public void setPhoto(PhotoData data, Bitmap bitmap) {
        LandscapeManifest.OrientationInfo portraitInfo = data.landscapeInfo.getManifest().getPortraitInfo() != null ? data.landscapeInfo.getManifest().getPortraitInfo().copy() : null;
        LandscapeManifest.OrientationInfo landscapeInfo = data.landscapeInfo.getManifest().getLandscapeInfo() != null ? data.landscapeInfo.getManifest().getLandscapeInfo().copy() : null;
        snapshot = new OrientationSnapshot(portraitInfo, landscapeInfo);

        nextButton.setVisibility(View.VISIBLE);
        // Makes the host rebuild its options menu, which can now read menuRes.
        getHostActivity().invalidateOptionsMenu();

        if (cropView != null) {
            // The saved values for the current orientation are handed over before setupPhoto lays
            // out the bitmap.
            applyOrientationInfo();
            cropView.setRealPhotoSampleSize(data.sampleSize);
            cropView.setPhotoRotation(data.landscapeInfo.getManifest().getRotation());
            cropView.setupPhoto(bitmap, orientation);

            if (cropEnabled)
                showHint();
        }
    }

    private Activity getHostActivity() {
        return fragment.getActivity();
    }

    private void showHint() {
        if (!hintShown) {
            fragment.showToast((ViewGroup) guideSection, RsLocale.translate("Arrange the landscape on the screen") + "\n" + RsLocale.translate("Zoom with your fingers"));
            hintShown = true;
        }
    }

    public int getMenuRes() {
        return menuRes;
    }

    /**
     * True when either the portrait or landscape info now differs from the copy taken in setPhoto.
     */
    public boolean isOrientationChanged() {
        return snapshot != null && !snapshot.isUnchanged(getEraserSession().landscapeInfo);
    }

    /**
     * Saves the crop view's pivot and visible size into the current orientation's slot. If the
     * view isn't ready, nothing is saved. Values past the photo size caused by downsampling are
     * clamped: a pivot y of 3001 with photoHeight 3000 is stored as 3000.
     */
    public void storeOrientationParams() {
        Logger2.logVerbose("PanAndCropController", "storeOrientationParams: orientation=%d", orientation);

        boolean setupFinished = cropView.isReady();

        if (!setupFinished) {
            Logger2.logVerbose("PanAndCropController", "storeOrientationParams: setupFinished", setupFinished);
            return;
        }

        LandscapeInfo info = getEraserSession().landscapeInfo;
        PointF pivot = cropView.getPhotoPivot();
        if (pivot.y > getEraserSession().photoHeight) {
            Logger2.logVerbose("PanAndCropController", "storeOrientationParams: !!! incorrect downsample precision. Pivot y=%f, photo height=%d !!!", pivot.y, getEraserSession().photoHeight);
            pivot.y = getEraserSession().photoHeight;
        }

        Vec2 undisclosedSize = cropView.getUndisclosedSize();
        if (undisclosedSize.x > getEraserSession().photoWidth) {
            Logger2.logVerbose("PanAndCropController", "storeOrientationParams: !!! incorrect downsample precision. Undisclosed width=%f, photo width=%d !!!", undisclosedSize.x, getEraserSession().photoWidth);
            undisclosedSize.x = getEraserSession().photoWidth;
        }

        if (Log2.isDebug)
            cropView.getPhotoScale();

        LandscapeManifest.OrientationInfo drawParams = new LandscapeManifest.OrientationInfo();
        drawParams.setPivot(new Point2(pivot.x, pivot.y));
        drawParams.setUndisclosedSize(undisclosedSize);

        // Only portrait and landscape have slots; any other orientation value saves nothing.
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                info.getManifest().setPortraitInfo(drawParams);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                info.getManifest().setLandscapeInfo(drawParams);
                break;
        }
    }

    public void finish() {
        PhotoData data = getEraserSession();
        // Parameters are stored only when the photo data has no source URI. hintShown is cleared
        // in every case, so the next session shows the hint again.
        if (data != null && !data.hasSourceUri())
            storeOrientationParams();

        hintShown = false;
    }

    /**
     * Drops the crop view; after this, cancelCrop does nothing.
     */
    public void release() {
        cropView = null;
    }

    private LandscapeManifest.OrientationInfo getLandscapeOrientationInfo() {
        LandscapeManifest.OrientationInfo params = null;

        if (getEraserSession() == null) {
            Logger2.logVerbose("PanAndCropController", "getLandscapeOrientationInfo: NO photo data available yet!");
        } else {
            LandscapeInfo info = getEraserSession().landscapeInfo;
            // Portrait uses the portrait slot, and any other orientation uses the landscape slot.
            params = orientation == Configuration.ORIENTATION_PORTRAIT ? info.getManifest().getPortraitInfo() : info.getManifest().getLandscapeInfo();
        }

        return params;
    }

    public void onConfigurationChanged(Configuration config) {
        // The order matters: values are stored under the old orientation before it is replaced.
        // Doing it the other way round would write them into the new orientation's slot.
        storeOrientationParams();
        setCurrentOrientation(config.orientation);

        applyOrientationInfo();
    }

    private void applyOrientationInfo() {
        Logger2.logVerbose("PanAndCropController", "applyLandscapeOrientationInfo");

        LandscapeManifest.OrientationInfo params = getLandscapeOrientationInfo();
        // With no saved info, the crop view keeps whatever framing it already has.
        if (params == null) {
            Logger2.logVerbose("PanAndCropController", "applyLandscapeOrientationInfo: NO orientationInfo available yet!");
        } else {
            cropView.setLandscapeOrientationInfo(params);
        }
    }


    public void setRotateVisible(boolean rotateVisible) {
        this.rotateVisible = rotateVisible;
    }

    public void setCropEnabled(boolean value) {
        cropEnabled = value;
    }

    public void setSkyBackground(boolean value) {
        cropView.setSkyColorBackground(value);
    }

    public void setFinished(boolean finished) {
        boolean changed = finished != this.finished;

        // The button and menu are refreshed only when the value actually changes.
        if (changed) {
            this.finished = finished;
            updateNextButton();
        }
    }

    /**
     * Holds the orientation infos taken when the photo was set, to spot later edits.
     */
    private class OrientationSnapshot {
        private LandscapeManifest.OrientationInfo portraitInfo;
        private LandscapeManifest.OrientationInfo landscapeInfo;

        public OrientationSnapshot(LandscapeManifest.OrientationInfo portraitInfo, LandscapeManifest.OrientationInfo landscapeInfo) {
            this.portraitInfo = portraitInfo;
            this.landscapeInfo = landscapeInfo;
        }

        public boolean isUnchanged(LandscapeInfo info) {
            LandscapeManifest.OrientationInfo p = info.getManifest().getPortraitInfo();
            LandscapeManifest.OrientationInfo l = info.getManifest().getLandscapeInfo();
            if (!sameOrientation(p, portraitInfo) || !sameOrientation(l, landscapeInfo)) {
                return false;
            }

            return true;
        }

        private boolean sameOrientation(LandscapeManifest.OrientationInfo v1, LandscapeManifest.OrientationInfo v2) {
            // Two nulls count as equal. Otherwise the manifest's value must be non-null and equal
            // the snapshot by equals(), so a null on just one side counts as a change.
            return v1 == null && v2 == null || v1 != null && v1.equals(v2);
        }
    }
}
