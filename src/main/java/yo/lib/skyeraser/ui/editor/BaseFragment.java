/*
 * Base class for screens of a photo editor whose host activity holds the current photo, saves
 * landscapes and reports results back through callbacks. After the view is created, it either asks
 * the host for an edit pass or, when usable photo data already exists, posts its delivery to the
 * handler; both paths end in onPhotoDataLoaded, which hides the progress indicator. Progress uses
 * the activity's progress view when there is one and a modal dialog otherwise. Saving a landscape
 * may first ask the user to confirm an overwrite, and ends in onComplete, which records the change
 * and calls finishSaving. The handler created in onCreate is shared by photo delivery and toast
 * timeouts, so onCreate must run before onViewCreated or any toast.
 */
package yo.lib.skyeraser.ui.editor;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import rs.lib.locale.RsLocale;
import rs.lib.util.CoreUtil;
import yo.lib.R;
import yo.lib.skyeraser.activity.SkyEraserActivity;
import yo.lib.skyeraser.core.NameGenerator;
import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.editor.PhotoEditorListener;
import yo.lib.skyeraser.ui.view.ProgressView;
import yo.lib.skyeraser.ui.view.TransientNotification;
import yo.lib.skyeraser.util.Logger2;
import yo.lib.skyeraser.util.SystemUiHelper;

@SuppressWarnings("WeakerAccess")
abstract public class BaseFragment extends Fragment implements FragmentManager.OnBackStackChangedListener, NameGenerator.ActionCallback {
    /**
     * Uses the runtime class, so log lines carry the concrete subclass name rather than
     * BaseFragment.
     */
    protected String logTag = getClass().getSimpleName();
    private final static String CLASS_NAME = BaseFragment.class.getCanonicalName();
    public static boolean verboseLogging = false;

    /**
     * Set in onAttach; onAttach throws if the activity does not implement OrientationListener, so
     * this is non-null while attached.
     */
    private OrientationListener host;
    /**
     * Both exit flags come from the fragment arguments in onCreate and stay false when no
     * arguments were given.
     */
    private boolean saveOnExit;
    private boolean finishOnExit;
    /**
     * Turned on by onComplete once a landscape save has finished.
     */
    private boolean landscapeChanged;

    /**
     * Only the progress view counts here; a progress dialog shown as the fallback does not make
     * the fragment busy.
     */
    public boolean isBusy() {
        return isProgressVisible();
    }

    /**
     * Returns null both when the fragment is detached (getActivity() is null, so instanceof fails)
     * and when the activity lacks the interface.
     */
    @Nullable
    public EditorCallbacks getNavigationHost() {
        return getActivity() instanceof EditorCallbacks ? (EditorCallbacks) getActivity() : null;
    }

    public BooleanStore getSettingsHost() {
        return getActivity() instanceof BooleanStore ? (BooleanStore) getActivity() : null;
    }

    public boolean isLandscapeChanged() {
        return landscapeChanged;
    }

    protected void setLandscapeChanged(boolean value) {
        landscapeChanged = value;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger2.logVerbose(logTag, "onCreate: state=%s", savedInstanceState);

        // Created on the thread running onCreate, normally the main thread, so posted runnables
        // touch views on that thread.
        handler = new Handler();
        Bundle args = getArguments();
        if (args != null) {
            saveOnExit = args.getBoolean("arg_save_on_exit", false);
            finishOnExit = args.getBoolean("arg_finish_on_exit", false);
        }
        // The flag is only present in bundles written by onSaveInstanceState, so a fresh fragment
        // reads false and a recreated one reads true.
        restored = savedInstanceState != null && savedInstanceState.getBoolean("extra_restored", false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger2.logVerbose(logTag, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        outState.putBoolean("extra_restored", true);
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception.
        try {
            // The back stack listener is registered only if this cast succeeds.
            host = (OrientationListener) context;
            getFragmentManager().addOnBackStackChangedListener(this);
        } catch (final ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnAcceptListener");
        }

        // Casts the host to SkyEraserActivity; if getProgressView returns null, showProgress falls
        // back to a dialog.
        progressView = ((SkyEraserActivity) getActivity()).getProgressView();
    }

    protected OrientationListener getStepHost() {
        return host;
    }

    /**
     * Only enters immersive mode; when isImmersiveMode is false it leaves the system bars as they
     * are.
     */
    public void updateSystemBars(boolean animate) {
        if (isImmersiveMode()) {
            SystemUiHelper.setImmersive(getActivity(),
                    (ViewGroup) getActivity().getWindow().getDecorView(), animate, false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.sky_eraser_forward, menu);
    }

    public abstract boolean isSavable();

    @Override
    public void onResume() {
        super.onResume();

        Logger2.logVerbose(logTag, "onResume");
    }

    @Override
    public void onStart() {
        super.onStart();

        Logger2.logVerbose(logTag, "onStart");
    }

    @Override
    public void onStop() {
        Logger2.logVerbose(logTag, "onStop");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Logger2.logVerbose(logTag, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Logger2.logVerbose(logTag, "onDestroyView");
        // Runs before super so subclasses can release view resources while the view still exists.
        recycle();
        super.onDestroyView();

    }

    protected void recycle() {
        Logger2.logVerbose(logTag, "recycle");
    }

    protected abstract String getTitle();

    /**
     * Skips the update when detached or when the activity has no support action bar.
     */
    protected void updateTitle() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            if (activity.getSupportActionBar() != null) {
                activity.getSupportActionBar().setTitle(getTitle());
            }
        }
    }

    private ProgressDialog progressDialog;

    protected void showProgressDialog() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // At most one dialog at a time: a second call while one is showing does nothing. It
            // cannot be cancelled by the user, so only dismissProgressDialog closes it.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(activity);
                progressDialog.setMessage(RsLocale.translate("Please wait..."));
                progressDialog.setCancelable(false);
                progressDialog.setIndeterminate(true);
                progressDialog.show();
            }
        }
    }

    private ProgressView progressView;

    protected boolean isProgressVisible() {
        return progressView != null && progressView.getVisibility() == View.VISIBLE;
    }

    protected void showProgressView() {
        if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);
            ((ProgressBar) progressView.findViewById(R.id.progress_bar)).setIndeterminate(true);
            ((TextView) progressView.findViewById(R.id.progress_text)).setText(RsLocale.translate("Please wait..."));
        }
    }

    protected void hideProgressView() {
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
    }

    public boolean isRestored() {
        return restored;
    }

    private boolean restored;
    private Handler handler;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        boolean requiresPhotoData = requiresPhotoData();
        Logger2.logVerbose(logTag, "onViewCreated: requiresPhotoData=%b", requiresPhotoData);

        // Missing, recycled or bitmap-less data triggers an edit pass with no changed parameters,
        // which shows progress until the host calls back.
        if (requiresPhotoData) {
            requestDefaultPhotoData();
        } else {
            // photo is already available, deliver it on the next loop cycle
            handler.post(new Runnable() {
                @Override
                public void run() {
                    deliverPhotoData();
                }
            });
        }

        // Unlike updateSystemBars, this passes isImmersiveMode() so the mode is switched on or off
        // to match.
        SystemUiHelper.setImmersive(getActivity(),
                (ViewGroup) getActivity().getWindow().getDecorView(), isImmersiveMode(), false);
    }

    /**
     * Subclasses return false to keep the system bars visible.
     */
    protected boolean isImmersiveMode() {
        return true;
    }

    private void deliverPhotoData() {
        PhotoData photoData = getPhotoData();
        // The activity may be gone by the time the posted runnable runs; then nothing is
        // delivered.
        if (photoData != null) {
            onPhotoDataLoaded(photoData);
        }
    }

    /**
     * Shows progress, then hands changedParams and isSavable() to the host's applyEdit; the
     * callback routes to onPhotoDataLoaded, so overrides of that method must call super or the
     * progress stays visible.
     */
    public void requestPhotoData(int changedParams) {
        Logger2.logVerbose(logTag, "requestPhotoData");
        showProgress();

        getDataHolder().applyEdit(changedParams, isSavable(), new PhotoEditorListener.PhotoCallback() {
            @Override
            public void onPhotoData(PhotoData photoData) {
                Logger2.logVerbose(logTag, "onRequestFinished");
                onPhotoDataLoaded(photoData);
            }
        });
    }

    protected void showProgress() {
        Logger2.logVerbose(logTag, "showProgress");

        if (progressView != null) {
            showProgressView();
        } else {
            showProgressDialog();
        }
    }

    /**
     * The dialog is dismissed in every case, so a dialog shown while the progress view was missing
     * is also closed.
     */
    protected void hideProgress() {
        Logger2.logVerbose(logTag, "hideProgress");
        if (progressView != null) {
            hideProgressView();
        }
        dismissProgressDialog();
    }

    public void onPhotoDataLoaded(PhotoData photoData) {
        Logger2.logVerbose(logTag, "onPhotoDataLoaded");
        hideProgress();
    }

    public final void requestDefaultPhotoData() {
        requestPhotoData(0);
    }

    /**
     * Example: data that exists and is not recycled but has a null fullBitmap still counts as
     * missing, so a new edit pass is requested.
     */
    protected boolean requiresPhotoData() {
        PhotoData photoData = getPhotoData();
        return photoData == null || photoData.isRecycled() || photoData.fullBitmap == null;
    }

    protected PhotoData getPhotoData() {
        FragmentActivity activity = getActivity();
        return activity != null && activity instanceof PhotoEditorListener ?
                ((PhotoEditorListener) activity).getPhotoData() : null;
    }

    protected void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    /**
     * Throws with a message when the activity lacks the interface; a detached fragment casts null
     * and returns null. Synchronized on the fragment.
     */
    public synchronized PhotoEditorListener getDataHolder() {
        Object activity = getActivity();
        try {
            return (PhotoEditorListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.getClass().getName() + " must implement SkyEraserDataHolder");
        }
    }

    @Override
    public void onBackStackChanged() {
        // Only the visible fragment sets the title, so fragments hidden in the back stack do not
        // overwrite it.
        if (isVisible()) {
            updateTitle();
        }
    }

    protected void saveLandscape(final boolean sky, final boolean finishSkyEraser) {
        final PhotoData photoData = getDataHolder().getPhotoData();
        // For a non-sky save, the name generator is asked whether the landscape already exists; if
        // so the user must confirm before anything is written.
        if (!sky && getDataHolder().getNameGenerator().landscapeExists(photoData, 1)) {

            FragmentActivity activity = getActivity();
            // Without an activity no dialog can be built, and the save is skipped entirely.
            if (activity != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(RsLocale.translate("Landscape"));
                builder.setMessage(RsLocale.format("The landscape \"{0}\" already exists. Overwrite it?",
                        new String[]{photoData.landscapeInfo.getManifest().getName()}));
                builder.setPositiveButton(RsLocale.translate("Yes"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Progress is shown only after the user agrees; Cancel leaves no progress
                        // to hide.
                        showProgress();
                        getDataHolder().saveLandscape(new NameGenerator.ActionCallback() {
                            @Override
                            public void onComplete() {
                                BaseFragment.this.onComplete();
                            }
                        });
                    }
                });
                builder.setNegativeButton(RsLocale.translate("Cancel"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
                builder.setCancelable(true);
                builder.show();
            }
        } else {
            // Sky saves and new landscapes are saved directly without confirmation.
            showProgress();
            getDataHolder().saveLandscape(new NameGenerator.ActionCallback() {
                @Override
                public void onComplete() {
                    BaseFragment.this.onComplete();
                }
            });
        }
    }

    protected void saveLandscapeAndExit(final boolean finish) {
        // finish is passed as the sky argument, so finish == true also skips the overwrite check.
        saveLandscape(finish, false);
    }

    protected void ensureStorageAccess(final boolean sky) {
        // Uses request code 11; a denial opens the retry dialog and a grant goes on to save.
        requestPermission(new PermissionCallback() {
            @Override
            public void onResult(boolean result) {
                if (!result) {
                    showRetryDialog(sky);
                } else {
                    saveLandscapeAndExit(sky);
                }
            }
        }, Manifest.permission.WRITE_EXTERNAL_STORAGE, 11);
    }

    /**
     * Ends every successful save path: flags the update in the settings host when one exists,
     * marks the landscape changed, then lets subclasses finish.
     */
    @Override
    public void onComplete() {
        BooleanStore settingsHost = getSettingsHost();
        if (settingsHost != null) {
            settingsHost.setFlag("param_landscape_updated", true);
        }
        setLandscapeChanged(true);
        finishSaving();
    }

    public void showRetryDialog(final boolean saveAndContinue) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        String title = RsLocale.translate(RsLocale.translate("New landscape"));
        builder.setMessage(RsLocale.translate("YoWindow requires a permission to store landscape before using it."))
                .setCancelable(true)
                .setTitle(title)
                .setNegativeButton(RsLocale.translate("Cancel"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                })
                .setPositiveButton(RsLocale.translate("Retry"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Retry re-runs the permission request with the same flag, so the user can
                        // loop until granted or cancelled.
                        ensureStorageAccess(saveAndContinue);
                    }
                });
        builder.create().show();
    }

    /**
     * Overrides must call super, otherwise the progress indicator started by the save is never
     * hidden.
     */
    @CallSuper
    protected void finishSaving() {
        hideProgress();
    }

    /**
     * The notification currently on screen, or null once hidden.
     */
    private View toastView;
    /**
     * Start time of the current notification; a timeout only hides the notification whose start
     * time it captured.
     */
    private long toastShownAt;

    protected void showToastFor(ViewGroup parent, String message, long duration) {
        showToastAdvanced(parent, message, false, duration);
    }

    @SuppressWarnings("unused")
    protected void showToast(ViewGroup parent, String message) {
        // A duration of -1 schedules no timeout, so the notification stays until hideToast or
        // another notification replaces it.
        showToastAdvanced(parent, message, false, -1);
    }

    protected void showToastAdvanced(ViewGroup parent, String message, final boolean lifted, long duration) {
        Logger2.logVerbose(logTag, "showToast: message=%s", message);
        // A notification already showing is faded out before the new one is set up.
        if (toastView != null) {
            hideToast();
        }
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        TransientNotification view;
        // The parent's first child is reused as the notification, and one is inflated only when
        // the parent is empty.
        if (parent.getChildCount() == 0) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = (TransientNotification) inflater.inflate(R.layout.view_transient_notification, parent, false);
            parent.addView(view);
        } else {
            view = (TransientNotification) parent.getChildAt(0);
        }

        ((TextView) view.findViewById(R.id.message)).setText(message);
        toastView = view;

        final TransientNotification notification = view;
        final View snackBar = view;
        Animation animation = AnimationUtils.loadAnimation(snackBar.getContext(), R.anim.fade_in);
        animation.setDuration(500);
        animation.setInterpolator(new LinearInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // lifted picks the notification's raised or lowered position as the fade-in
                // starts.
                if (lifted) {
                    notification.liftUp();
                } else {
                    notification.putDown();
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                snackBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        snackBar.startAnimation(animation);

        toastShownAt = System.currentTimeMillis();
        if (duration > 0) {
            // Example: a notification shown at t=1000 with duration 3000 posts a timeout for
            // t=4000; if another is shown at t=2000, toastShownAt becomes 2000 and the first
            // timeout finds 1000 != 2000 and leaves the new one alone.
            handler.postDelayed(new ToastTimeout(toastShownAt), duration);
        }
    }

    @SuppressWarnings("WeakerAccess")
    protected void hideToast() {
        // Zeroing the timestamp makes any pending timeout for this notification do nothing.
        toastShownAt = 0;
        if (toastView != null) {
            Logger2.logVerbose(logTag, "hideToast");
            final View snackBar = toastView;
            Animation animation = AnimationUtils.loadAnimation(snackBar.getContext(), R.anim.fade_out);
            animation.setDuration(500);
            animation.setInterpolator(new LinearInterpolator());
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    snackBar.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            snackBar.startAnimation(animation);
            // Cleared at once while the fade-out still runs, so a repeated call does not fade the
            // same view again.
            toastView = null;
        }
    }

    /**
     * Only one request is tracked; a new requestPermission call replaces any earlier pending one.
     */
    private PendingPermission pendingPermission;

    private class PendingPermission {
        private PermissionCallback callback;
        private int requestCode;
        private final String permission;

        public PendingPermission(int requestCode, PermissionCallback callback, String permission) {
            this.callback = callback;
            this.requestCode = requestCode;
            this.permission = permission;
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {

        // Results are ignored unless they name the pending permission and carry its request code.
        if (pendingPermission == null) {
            return;
        }

        if (!CoreUtil.containsString(permissions, pendingPermission.permission)) {
            return;
        }

        if (pendingPermission.requestCode != requestCode) {
            return;
        }

        // Only the first grant result counts; an empty array, as when the request is interrupted,
        // is treated as a denial.
        boolean result = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        pendingPermission.callback.onResult(result);
        pendingPermission = null;
    }

    protected SkyEraserActivity getSkyEraserActivity() {
        return (SkyEraserActivity) getActivity();
    }

    public interface PermissionCallback {
        void onResult(boolean result);
    }

    @TargetApi(23)
    public void requestPermission(PermissionCallback callback, String permission, int requestCode) {

        // Before API 23 permissions are granted at install time, so the callback runs at once with
        // true.
        if (Build.VERSION.SDK_INT < 23) {
            callback.onResult(true);
            return;
        }

        // An already granted permission also answers synchronously, without showing the system
        // prompt.
        if (getActivity().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            callback.onResult(true);
            return;
        }

        pendingPermission = new PendingPermission(requestCode, callback, permission);

        // The answer arrives later through onRequestPermissionsResult, which looks up
        // pendingPermission.
        requestPermissions(new String[]{permission}, requestCode);
    }

    /**
     * Captures the start time of the notification it was scheduled for, so a late timeout cannot
     * hide a newer notification.
     */
    private class ToastTimeout implements Runnable {
        private long shownAt;

        private ToastTimeout(long shownAt) {
            this.shownAt = shownAt;
        }

        @Override
        public void run() {
            if (toastShownAt == shownAt && toastView != null) {
                hideToast();
            }
        }
    }

    /**
     * The handler exists only after onCreate; before that this returns null.
     */
    public Handler getHandler() {
        return handler;
    }

    protected boolean isSaveOnExit() {
        return saveOnExit;
    }

    protected boolean isFinishOnExit() {
        return finishOnExit;
    }
}
