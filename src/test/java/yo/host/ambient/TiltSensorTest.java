package yo.host.ambient;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import yo.host.control.PrefsManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's tilt sensor (PrefsManager, as AppController runs it while in front): a tilted device
 * moves the parallax offset, two sharp jolts make one shake, and stopping it lets the
 * accelerometer go.
 */
@RunWith(RobolectricTestRunner.class)
public class TiltSensorTest {
    @Test
    public void tiltMovesTheOffsetAndJoltsMakeAShake() throws InterruptedException {
        SensorManager sensorManager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager sensors = shadowOf(sensorManager);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);

        PrefsManager tilt = new PrefsManager();
        int[] offsets = new int[1];
        int[] shakes = new int[1];
        tilt.offsetChangedSignal.add(e -> offsets[0]++);
        tilt.signal.add(e -> shakes[0]++);
        // Both running and enabled are set before the accelerometer listener is expected.
        tilt.setRunning(true);
        tilt.setEnabled(true);
        assertEquals(1, sensors.getListeners().size());

        // tilted half a g sideways: beyond the largest pitch, so the offset stops at its edge
        send(sensors, accelerometer, -4.9f, 0, 6.9f);
        assertEquals(1, offsets[0]);
        // The offset is clamped at pi/2.
        assertEquals(Math.PI / 2, tilt.getOffset().x, 1e-4);

        // A 10 m/s² jolt on y and the drop back are the two sharp changes that count as one shake.
        send(sensors, accelerometer, -4.9f, 10, 16.9f);
        send(sensors, accelerometer, -4.9f, 0, 6.9f);
        assertEquals(1, shakes[0]);

        // Stopping has to unregister the listener.
        tilt.setRunning(false);
        assertTrue(sensors.getListeners().isEmpty());
    }

    /**
     * Each sample waits 150 ms, above the 100 ms gap, so none is skipped.
     */
    private static void send(ShadowSensorManager sensors, Sensor sensor, float x, float y, float z) throws InterruptedException {
        // samples are judged at most every 100 ms of the wall clock
        Thread.sleep(150);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{x, y, z}).build());
    }
}
