package yo.host.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.RatingBar;

import rs.lib.locale.RsLocale;

import yo.app.activity.MainFragment;
import yo.host.model.options.AppSettings;

/**
 * The rate offer of the main screen: a dialog with stars. Four or five stars lead on to the store
 * page; fewer just close it. Either way the offer counts as seen.
 */
public class RateDialog {
    /**
     * With the rating bar off, the menu's Rate entry opens the store page at once.
     */
    public static boolean useRatingBar = true;

    private MainFragment fragment;
    private AlertDialog dialog;

    public RateDialog(MainFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * @param fromMenu true when the user asked for it from the menu, false for the offer made at
     *                 start
     */
    public void showRateDialog(boolean fromMenu) {
        Activity activity = fragment == null ? null : fragment.getActivity();
        // Nothing shows without an activity, and never a second dialog over one already showing.
        if (activity == null || (dialog != null && dialog.isShowing())) return;
        final RatingBar ratingBar = new RatingBar(activity);
        // Whole stars only, from 0 to 5.
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1f);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(RsLocale.translate("Rate"));
        builder.setView(ratingBar);
        builder.setPositiveButton(RsLocale.translate("Rate"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                // Counts as clicked whatever the rating.
                AppSettings.markRateClicked();
                // Only 4 or 5 stars open the store page; by now onShow may have cleared the
                // fragment.
                if (ratingBar.getRating() >= 4 && fragment != null) {
                    fragment.openStorePage();
                }
            }
        });
        builder.setNegativeButton(RsLocale.translate("Later"), null);
        dialog = builder.create();
        // Marked seen before it shows, so the offer counts as seen even if it is closed with Later
        // or the screen goes away.
        AppSettings.setRateOfferSeen(true);
        dialog.show();
    }

    /**
     * Called when the main screen goes away: closes the dialog and lets go of the screen.
     */
    public void onShow() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
        // With no fragment left, a later showRateDialog does nothing.
        fragment = null;
    }
}
