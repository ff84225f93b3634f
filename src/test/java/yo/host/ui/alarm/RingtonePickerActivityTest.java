/*
 * Follows a ringtone change from the alarm row to the picker activity and back. The alarm list
 * starts the picker for a result. The test builds the picker from that same intent and taps its
 * first sound, then hands the picker's result back to the list. Finally it checks the stored alarm
 * and a freshly bound row.
 */
package yo.host.ui.alarm;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.deskclock.data.Alarm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import yo.app.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A tap on an alarm's ringtone opens the picker; the sound picked there becomes the alarm's
 * ringtone.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtonePickerActivityTest {
    @Test
    public void picksTheAlarmsRingtone() {
        AlarmListActivity alarms = Robolectric.buildActivity(AlarmListActivity.class).setup().get();
        // Adds the alarm directly at 7:15 instead of through the time picker, since only the
        // ringtone path is under test here.
        alarms.addAlarm(7, 15);
        ListView list = (ListView) alarms.findViewById(R.id.alarm_list);
        View item = list.getAdapter().getView(0, null, list);
        // A new alarm's ringtone row reads "Default alarm sound" until one is picked.
        assertEquals("Default alarm sound", ((TextView) item.findViewById(R.id.alarm_ringtone)).getText().toString());
        item.findViewById(R.id.alarm_ringtone).performClick();

        ShadowActivity shadowAlarms = shadowOf(alarms);
        // The started-for-result intent is only recorded, and is launched by hand below.
        ShadowActivity.IntentForResult request = shadowAlarms.getNextStartedActivityForResult();
        assertEquals(RingtonePickerActivity.class.getName(), request.intent.getComponent().getClassName());

        // Building the picker from the request intent gives it the same extras the alarm list put
        // there.
        RingtonePickerActivity picker = Robolectric.buildActivity(RingtonePickerActivity.class, request.intent).setup().get();
        ListView sounds = (ListView) picker.findViewById(R.id.ringtone_list);
        // The first entry in the picker's list is "Farm animals".
        assertEquals("Farm animals", sounds.getAdapter().getItem(0));
        // Clicking position 0 goes through the list's item-click listener, as a tap would.
        sounds.performItemClick(sounds.getAdapter().getView(0, null, sounds), 0, 0);
        ShadowActivity shadowPicker = shadowOf(picker);
        assertEquals(Activity.RESULT_OK, shadowPicker.getResultCode());
        Intent result = shadowPicker.getResultIntent();
        // The picked sound is returned as the result intent's data URI.
        assertEquals(RingtonePickerActivity.FARM_ANIMAL_SOUND_URI, result.getData());

        // Delivers the picker's result to the alarm list, as the system would on return, matched
        // to the original request intent.
        shadowAlarms.receiveResult(request.intent, Activity.RESULT_OK, result);
        assertEquals(RingtonePickerActivity.FARM_ANIMAL_SOUND_URI, Alarm.getAlarms(alarms.getContentResolver()).get(0).ringtone);
        // The earlier row view was bound before the change, so a new one is built to see the
        // updated label.
        item = list.getAdapter().getView(0, null, list);
        assertEquals("Farm animals", ((TextView) item.findViewById(R.id.alarm_ringtone)).getText().toString());
    }
}
