package yo.host.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import rs.lib.locale.RsLocale;

import yo.host.model.HostModel;

/**
 * Offered when both editions are installed: uninstalls the other one (the free edition from the
 * full one, and the other way round).
 */
public class UninstallDialog {

    public static void showUninstallDialog(final Activity activity) {
        final String otherPackage = HostModel.edition == HostModel.Edition.FREE ? "yo.app" : "yo.app.free";
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(RsLocale.translate("Two versions of the app are installed. Uninstall the other one?"));
        builder.setPositiveButton(RsLocale.translate("Uninstall"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + otherPackage));
                activity.startActivity(intent);
            }
        });
        builder.setNegativeButton(RsLocale.translate("Cancel"), null);
        builder.show();
    }
}
