/*
 * A timed guide that shows a single welcome dialog for the egg hunt and stops when that dialog
 * closes. showWelcome sends an analytics event, sets welcomeSeen on the stage's egg hunt model and
 * saves it, and only then builds the dialog. So the flag is stored even if the dialog is closed at
 * once. Closing by the OK button, a tap on the image or the back key all reach the dismiss
 * listener, and that runs the callback; launch passes stop().
 */
package yo.app.activity.guide;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.support.annotation.MainThread;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;

import rs.lib.locale.RsLocale;

import yo.app.AppController;
import yo.app.R;
import yo.app.view.StageViewHolder;
import yo.host.Host;
import yo.host.model.options.EggHuntStore;
import yo.lib.effects.eggHunt.EggHuntModel;

public class EggHuntGuide extends TimedGuide {
    public EggHuntGuide(GuideController2 c) {
        super(c);
    }

    @Override
    @MainThread
    protected void launch() {
        showWelcome(new Runnable() {
            @Override
            public void run() {
                stop();
            }
        });
    }

    /**
     * dismissRunnable may be null, in which case closing the dialog triggers nothing more.
     */
    public void showWelcome(Runnable dismissRunnable) {
        Host.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory("eggHunt").setAction("welcome").build());

        final AppController appController = activity.getHostActivity().getAppController();
        StageViewHolder viewHolder = appController.getViewHolder();
        EggHuntModel eggHuntModel = viewHolder.stageView.yoStage.getModel().eggHuntModel;
        eggHuntModel.welcomeSeen = true;
        EggHuntStore.saveEggHunt(eggHuntModel);

        String title = RsLocale.translate("Easter egg hunt");
        // The count is passed as the literal string "10" into the {0} slot.
        String msg = rs.lib.locale.RsLocale.format("Try to find {0} eggs we have hidden in YoWindow", "10");
        final Dialog dialog;
        // Inflated with no parent, so the root's layout params from the XML are not applied.
        View dialogView = LayoutInflater.from(activity.getHostActivity().getMainActivity()).inflate(R.layout.new_feature_dialog_layout, null);
        AlertDialog.Builder adb = new AlertDialog.Builder(appController.getContext());
        adb
                .setView(dialogView)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(true)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        // Created before the image listener is set, because that listener captures the final
        // dialog to dismiss it.
        dialog = adb.create();
        ImageView im = (ImageView)dialogView.findViewById(R.id.image);
        Drawable d = ResourcesCompat.getDrawable(activity.getHostActivity().getResources(), R.drawable.easter_egg_preview_640, null);
        im.setImageDrawable(d);
        im.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // Touches outside do nothing, but the back key still cancels because setCancelable(true)
        // is set.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Android routes a cancel through dismiss, so this runs once however the dialog is
                // closed.
                if (dismissRunnable != null) dismissRunnable.run();
            }
        });

        dialog.show();
    }
}
