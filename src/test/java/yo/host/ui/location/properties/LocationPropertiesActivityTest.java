package yo.host.ui.location.properties;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import yo.app.R;
import yo.lib.model.location.LocationInfoCollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Location properties rename the location; a blank name is refused, and back hands the location
 * id to the caller.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationPropertiesActivityTest {
    @Test
    public void renamesTheLocation() {
        String id = "gn:2640729";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocationPropertiesActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("canDelete", true);
        LocationPropertiesActivity activity = Robolectric.buildActivity(LocationPropertiesActivity.class, intent).setup().get();

        shadowOf(activity).clickMenuItem(R.id.action_rename);
        // The rename dialog must be showing before it is read as the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = (EditText) dialog.findViewById(R.id.location_name);
        assertEquals("Oxford", name.getText().toString());
        // Spaces only counts as blank, because it is empty once trimmed.
        name.setText("   ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("a blank name keeps the dialog open", dialog.isShowing());
        // Leading and trailing spaces are trimmed from the stored name.
        name.setText(" My town ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!dialog.isShowing());
        // The rename reaches the shared LocationInfoCollection at once, before back is pressed.
        assertEquals("My town", LocationInfoCollection.geti().get(id).getName());

        // Back, with no save step, finishes with RESULT_OK and the location id.
        activity.onBackPressed();
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(id, shadow.getResultIntent().getStringExtra("id"));
    }
}
