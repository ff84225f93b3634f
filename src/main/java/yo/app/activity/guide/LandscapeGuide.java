/*
 * Guide that invites the user to add a photo as a landscape. launch sends analytics, writes -1 as
 * the next-offer launch count and shows a welcome dialog with a "Remind Me Later" box. Add, or a
 * tap on the image, calls createTimer, which on the GL thread attaches a hint to the header's
 * landscape button. Tapping that hint opens the landscape organizer on the main thread and hides
 * the guide. Skipping, by cancelling the dialog or by dismissing the hint with a touch elsewhere,
 * goes to finishDiscovery, which may push the next offer later before stopping.
 */
package yo.app.activity.guide;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;

import rs.lib.AppContext;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;

import yo.app.AppController;
import yo.app.R;
import yo.app.activity.MainFragment;
import yo.app.view.StageViewHolder;
import yo.app.view.hud2.PlaceController;
import yo.app.view.hud2.PlaceModel;
import yo.host.Host;
import yo.host.model.options.AppSettings;

public class LandscapeGuide extends TimedGuide {
    /**
     * 1 once the hint is requested, 2 once the organizer is opened, and reset to 0 by finish().
     */
    private int discoveryStep = 0;
    /**
     * Copied from the checkbox whenever the welcome dialog closes, and read by finishDiscovery and
     * finish().
     */
    private boolean remindMe = false;

    public LandscapeGuide(GuideController2 c) {
        super(c);
    }

    private EventListener sceneListener = new EventListener() {
        public void onEvent(Event e) {
            PlaceController.PlaceEvent pe = (PlaceController.PlaceEvent)e;

            final PlaceController pc = pe.guide;
            // Removes itself, so each hint reports at most once.
            pc.events.remove(this);
            // Only a hint dismissed by a touch elsewhere counts as a skip; a tap on the button runs
            // its callback instead.
            final boolean active = pe.action == PlaceController.ACTION_SHOW;

            // Posted to the main thread, where the guide may already be disposed.
            AppContext.getInstance().mainThread.post(new Runnable() {
                public void run() {
                    if (disposed) return;

                    if (active) {
                        finishDiscovery();
                    }
                }
            });
        }
    };

    @Override
    @MainThread
    protected void launch() {
        Bundle b = new Bundle();
        AppContext.getInstance().firebaseAnalytics.logEvent("photo_landscape_guide_launch", b);

        Host.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory("sky_eraser").setAction("guide_launch").build());

        // finishDiscovery writes a new count only when remindMe holds.
        AppSettings.setNextPhotoLandscapeOfferLaunchCount(-1);
        showWelcomeDialog();
    }

    private void showWelcomeDialog() {
        Host.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory("sky_eraser").setAction("welcome").build());

        View dialogView = LayoutInflater.from(getMainActivity()).inflate(R.layout.create_photo_landscape_dialog_layout, null);
        final CheckBox checker = (CheckBox)dialogView.findViewById(R.id.alert_checkbox);
        checker.setVisibility(View.VISIBLE);
        // Ticked by default, so remindMe ends up true unless the user clears it.
        checker.setChecked(true);
        checker.setText(RsLocale.translate("Remind Me Later"));
        String title = rs.lib.locale.RsLocale.translate("Add your photo to YoWindow");
        final String button = rs.lib.locale.RsLocale.translate("Add");
        final Context context = getAppScreen().getContext();

        AlertDialog.Builder adb = new AlertDialog.Builder(context);
        adb
                .setView(dialogView)
                .setTitle(title)
                .setCancelable(true);
        final Dialog dialog = adb.create();

        Button addButton = (Button)dialogView.findViewById(R.id.add_button);
        addButton.setText(button);
        addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onAddClicked();
                dialog.dismiss();
            }
        });

        ImageView im = (ImageView)dialogView.findViewById(R.id.image);
        Drawable d = ResourcesCompat.getDrawable(getMainActivity().getResources(), R.drawable.paris_welcome_640, null);
        im.setImageDrawable(d);
        // Acts like Add, but reads the checkbox first.
        im.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                remindMe = checker.isChecked();
                onAddClicked();
                dialog.dismiss();
            }
        });

        // A touch outside cancels the dialog, and the cancel listener treats that as a skip.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                remindMe = checker.isChecked();
                finishDiscovery();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                remindMe = checker.isChecked();
            }
        });

        dialog.show();
    }

    private void onAddClicked() {
        createTimer();
    }

    public void createTimer() {
        discoveryStep = 1;

        Bundle b = new Bundle();
        AppContext.getInstance().firebaseAnalytics.logEvent("photo_landscape_button_discovery", b);

        final MainFragment mainFragment = activity.getHostActivity();
        final AppController appController = mainFragment.getAppController();

        // The hint is built on the GL thread and skipped if the host is busy there.
        appController.glThreadController.post(new Runnable() {
            public void run() {
                if (isActivityBusy()) return;

                StageViewHolder viewHolder = appController.getViewHolder();
                PlaceModel placeModel = viewHolder.stageView.getHeaderPanel().getLandscapeController();
                PlaceController pc = new PlaceController(placeModel);
                pc.setText(RsLocale.translate("Tap \"Landscape\" button to open landscapes drawer"));
                pc.callback = new Runnable() {
                    public void run() {
                        // Posted to the main thread, which rechecks busy before opening the
                        // organizer with the discovery extra.
                        AppContext.getInstance().mainThread.post(new Runnable() {
                            public void run() {
                                if (isActivityBusy()) return;

                                Bundle extras = new Bundle();
                                extras.putBoolean("extra_gallery_and_camera_buttons_discovery", true);
                                mainFragment.openLandscapeOrganizer(extras);
                                discoveryStep = 2;
                            }
                        });
                        // A hint tap stops the guide through postHide, not finishDiscovery, so
                        // nothing is rescheduled.
                        postHide();
                    }
                };
                pc.events.add(sceneListener);
                pc.attach();
            }
        });

    }

    private void finishDiscovery() {
        Log2.log("skipped, remindMe=" + remindMe);
        
        // Returns early once a photo landscape has been made, with no rescheduling.
        if (AppSettings.isPhotoLandscapeMade()) return;

        // Example: at launch count 20 with delta 5, the next offer is set to launch 25 and delta
        // doubles to 10; a skip at launch 25 then sets launch 35 and delta 20.
        if (remindMe) {
            long launchCount = AppSettings.getLaunchCount();
            long delta = AppSettings.getPhotoLandscapeOfferLaunchDelta();
            AppSettings.setPhotoLandscapeOfferLaunchDelta(delta * 2);
            AppSettings.setNextPhotoLandscapeOfferLaunchCount(launchCount + delta);
        }
        stop();
    }

    /**
     * Stops directly when opened from the organizer or when remindMe is false; otherwise it takes
     * the skip path, which reschedules.
     */
    public void finish(boolean openedFromOrganizer) {
        discoveryStep = 0;
        if (!remindMe || openedFromOrganizer) {
            stop();
        }
        else {
            finishDiscovery();
        }
    }
}
