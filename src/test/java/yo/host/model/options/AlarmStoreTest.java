/*
 * Runs with a plain Application and AppContext initialised to it, then checks AlarmStore's id
 * rules. Added alarms get ids one apart, and a removed alarm reads back as null and its id is not
 * handed out again. Alarm instances take ids from their own counter, so only the two remaining
 * alarms are listed.
 */
package yo.host.model.options;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import rs.lib.AppContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AlarmStoreTest {
    @Before
    public void setUp() {
        AppContext.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void removedIdsAreNotReusedAndInstancesCountApart() throws Exception {
        long first = AlarmStore.addAlarm(new JSONObject().put("hour", 7));
        long second = AlarmStore.addAlarm(new JSONObject().put("hour", 8));
        assertEquals(first + 1, second);
        assertEquals(7, AlarmStore.getAlarm(first).getInt("hour"));

        AlarmStore.removeAlarm(second);
        assertNull(AlarmStore.getAlarm(second));
        // For example, with ids 1 and 2 and alarm 2 removed, the next alarm gets 3, not 2.
        assertEquals(second + 1, AlarmStore.addAlarm(new JSONObject()));
        assertEquals(AlarmStore.getNextAlarmInstanceId(), AlarmStore.addAlarmInstance(new JSONObject()));
        // The first alarm and the one just added; the instance is not counted among the alarms.
        assertEquals(2, AlarmStore.getAlarms(false).length());
    }
}
