/*
 * Drives the alarm list through a whole alarm lifecycle and checks both the list's adapter and the
 * alarm store behind the content resolver. It adds an alarm through the menu and time picker, then
 * reads its row view, switches it off, and removes it. After each step, either the visible rows or
 * the alarms that Alarm.getAlarms reads back have to agree with what the user did.
 */
package yo.host.ui.alarm;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.android.deskclock.data.Alarm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import yo.app.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The alarm list adds an alarm at the picked time, switches it off and removes it.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmListActivityTest {
    @Test
    public void addsSwitchesOffAndRemovesAnAlarm() {
        AlarmListActivity activity = Robolectric.buildActivity(AlarmListActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.alarm_list);
        // The list has to start empty, so the counts of 1 and then 0 below refer only to the alarm
        // this test adds.
        assertEquals(0, list.getAdapter().getCount());

        // clickMenuItem returns whether the activity handled the item, so this also checks that
        // the add action is wired up.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_add_alarm));
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Sets the picker to 6:30 before confirming; the row below shows it with two-digit hours
        // as "06:30".
        picker.updateTime(6, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals(1, list.getAdapter().getCount());
        // Builds the row view straight from the adapter, so its widgets can be clicked without a
        // laid-out ListView.
        View item = list.getAdapter().getView(0, null, list);
        assertEquals("06:30", ((TextView) item.findViewById(R.id.alarm_time)).getText().toString());
        Switch enabled = (Switch) item.findViewById(R.id.alarm_enabled);
        // A newly added alarm starts switched on.
        assertTrue(enabled.isChecked());

        // performClick toggles the Switch and fires its listener, which is the path a user's tap
        // takes.
        enabled.performClick();
        // Reads the alarm back from the content resolver rather than the view, so this proves the
        // change reached storage.
        Alarm stored = Alarm.getAlarms(activity.getContentResolver()).get(0);
        assertFalse("switched off in the store", stored.enabled);

        item.findViewById(R.id.alarm_remove).performClick();
        assertEquals(0, list.getAdapter().getCount());
        // Removal has to empty both the adapter and the stored alarms.
        assertEquals(0, Alarm.getAlarms(activity.getContentResolver()).size());
    }
}
