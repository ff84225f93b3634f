/*
 * Checks that the uninstall offer targets the edition other than the running one, which is read
 * from the static HostModel.edition. The test sets that field to each edition in turn, shows the
 * dialog, confirms it, and reads the delete intent that the activity was asked to start. The
 * package named in each intent is the other edition's. The field is shared by every test in the
 * process, so its value is saved on construction and put back after each test.
 */
package yo.host.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import yo.host.model.HostModel;
import yo.host.ui.options.SettingsActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The uninstall offer asks Android to remove the other edition: the full one from the free one
 * and the other way round.
 */
@RunWith(RobolectricTestRunner.class)
public class UninstallDialogTest {
    private final HostModel.Edition edition = HostModel.edition;

    @After
    public void restoreEdition() {
        // Without this restore, a later test in the same run would start with whichever edition
        // this test set last.
        HostModel.edition = edition;
    }

    @Test
    public void uninstallsTheOtherEdition() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The edition is set only after the activity is set up, and before the dialog is shown.
        HostModel.edition = HostModel.Edition.FREE;
        UninstallDialog.showUninstallDialog(activity);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Drains anything the button click queued on the main looper, so a posted start of the
        // delete activity is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records started intents instead of launching them, and this call removes the
        // oldest one from that queue.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, intent.getAction());
        // From the FREE edition the dialog targets the package yo.app.
        assertEquals("package:yo.app", intent.getDataString());

        // The same activity is reused, and the first intent was already taken off the queue, so
        // the next read sees only this second click's intent.
        HostModel.edition = HostModel.Edition.UNLIMITED;
        UninstallDialog.showUninstallDialog(activity);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // From the UNLIMITED edition the dialog targets yo.app.free instead.
        assertEquals("package:yo.app.free", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
