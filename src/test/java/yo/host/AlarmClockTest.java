/*
 * Adds an alarm ten minutes ahead through the deskclock content resolver, schedules all alarms,
 * and checks that the options JSON keeps it under its id and that AlarmManager holds a next alarm.
 * It then hands the scheduled PendingIntent's saved intent straight to AlarmStateManager, as if
 * the alarm went off. Last, it checks that the started activity is MainActivity with the trigger
 * action, and that the instance named in the intent is fired and belongs to the added alarm.
 */
package yo.host;

import android.app.AlarmManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.android.deskclock.AlarmInitReceiver;
import com.android.deskclock.alarms.AlarmStateManager;
import com.android.deskclock.data.Alarm;
import com.android.deskclock.data.AlarmInstance;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

import rs.lib.json.JsonUtil;

import yo.app.activity.MainActivity;
import yo.host.model.options.Options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * An alarm is kept in the options, scheduled with AlarmManager and, when it goes off, opens the
 * app's screen at that alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmClockTest {
    @Test
    public void alarmIsKeptScheduledAndFires() {
        Host host = (Host) RuntimeEnvironment.getApplication();
        // Runs the main-looper work queued by the app's start before the test touches alarm data.
        shadowOf(Looper.getMainLooper()).idle();
        ContentResolver resolver = host.getContentResolver();
        Calendar soon = Calendar.getInstance();
        // Only hour and minute go into the Alarm, so ten minutes ahead of 23:55 becomes the alarm
        // 0:05.
        soon.add(Calendar.MINUTE, 10);
        long alarmId = Alarm.addAlarm(resolver, new Alarm(soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE)));

        AlarmInitReceiver.scheduleAlarms(host);

        // The JSON path ends in the alarm's id, so an id of 3 gives alarmClock/alarms/3.
        JSONObject kept = JsonUtil.getObject(Options.getInstance().getJson(), "alarmClock/alarms/" + alarmId);
        assertEquals(soon.get(Calendar.MINUTE), kept.optInt("minutes"));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) host.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm scheduled = alarms.getNextScheduledAlarm();
        assertNotNull(scheduled);

        // Delivers the saved intent directly instead of advancing the clock until AlarmManager
        // fires.
        new AlarmStateManager().onReceive(host, shadowOf(scheduled.operation).getSavedIntent());
        Intent ring = shadowOf(host).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), ring.getComponent().getClassName());
        assertEquals("com.trigg.alarmclock.ACTION_ALARM_TRIGGERED", ring.getAction());
        // -1 is the fallback used when the _id extra is missing.
        AlarmInstance instance = AlarmInstance.getInstance(resolver, ring.getLongExtra("_id", -1));
        assertEquals(AlarmInstance.FIRED_STATE, instance.state);
        assertEquals(alarmId, instance.alarmId);
    }
}
