/*
 * Reads the accelerometer and turns its samples into a shake signal and, while parallax is
 * enabled, a smoothed tilt offset published through offsetChangedSignal. The listener is
 * registered only while active, at game rate with parallax and UI rate without, and
 * updateRegistration re-registers it whenever either flag changes. setOffset writes the offset
 * under the object's lock and getOffset returns that same point.
 */
package yo.host.ambient;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import rs.lib.AppContext;
import rs.lib.event.Signal;
import rs.lib.render.Point2;

public class TiltSensor {
	public Signal shakeSignal = new Signal();
	public Signal offsetChangedSignal = new Signal();

	private boolean active = false;
	private boolean registered = false;
	private SensorManager sensorManager;
	private Sensor sensor;
	private float[] lastValues = new float[3];
	private int shakeCount;
	private long lastSampleTime;
	private long lastShakeResetTime;
	private long lastShakeTime;
	private boolean parallaxEnabled = false;
	private Point2 offset = new Point2();
	/**
	 * A change smaller than these on both axes is dropped, so jitter sends no signal.
	 */
	private float offsetToleranceX = 0.01f;
	private float offsetToleranceY = 0.05f;

	private SensorEventListener sensorListener = new SensorEventListener() {
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}

		public void onSensorChanged(SensorEvent event) {

			float v[] = event.values;
			processShake(v);

			if (parallaxEnabled) {
				float ax = v[0];
				float ay = v[2];

				// On 90 and 270 degree rotations the device y axis becomes the horizontal input,
				// with opposite signs; other rotations keep x and z.
				switch (display.getRotation()) {
					case Surface.ROTATION_90:
						ax = -v[1];
						ay = v[2];
						break;

					case Surface.ROTATION_270:
						ax = v[1];
						ay = v[2];
						break;
				}

				// convert to units of g
				float axm = ax / 9.8f;
				float aym = ay / 9.8f;

				// Exponential smoothing with weight 0.05 on the new sample; NaN means no history,
				// so the first sample after setActive(true) is taken as is. Example: history 0.2,
				// new 0.6 gives 0.05*0.6 + 0.95*0.2 = 0.22.
				if (!Float.isNaN(smoothedX)) {
					float a = 0.05f;
					axm = a * axm + (1 - a) * smoothedX;
					aym = a * aym + (1 - a) * smoothedY;
				}

				smoothedX = axm;
				smoothedY = aym;

				// asin gives NaN beyond 1 g; such samples are pinned to the limit on the same
				// side.
				float pitch = (float) Math.asin(-axm);
				if (Float.isNaN(pitch)) {
					pitch = axm < 0 ? -(-(float) Math.PI / 2) : -(float) Math.PI / 2;
				}

				float roll = (float) Math.asin(aym);
				if (Float.isNaN(roll)) {
					roll = (float) Math.PI / 2;
				}

				// Pitch under 45 degrees is doubled, larger pitch jumps to 90 degrees, then it is
				// clamped to pi/3.6 (50 degrees) and scaled so ox spans -pi/2..pi/2. Example: 0.2
				// rad becomes 0.4, and 0.4 / 0.873 * pi/2 gives ox about 0.72.
				if (Math.abs(pitch) < Math.PI / 4) {
					pitch = pitch * 2;
				}
				else {
					pitch = pitch > 0 ? (float) Math.PI / 2 : -(float) Math.PI / 2;
				}

				float maxA = (float) (Math.PI / 3.6);
				pitch = pitch > maxA ? maxA : pitch;
				pitch = pitch < -maxA ? -maxA : pitch;

				float ox = (float) (pitch / maxA * Math.PI / 2);

				// Roll below pi/9 (20 degrees) is raised to it, then 20..80 degrees maps to 0..1
				// and is centered, so oy runs from -pi/4 to pi/4; roll beyond 80 degrees is not
				// clamped.
				float minA = (float) (Math.PI / 9.0);
				float maxA2 = 4 * minA;
				roll = roll < minA ? minA : roll;
				roll = roll - minA;
				roll = roll / (maxA2 - minA);
				float oy = (float) ((roll - 0.5) * Math.PI / 2);

				setOffset(ox, oy);
			}
		}

		// Measures at most one sample per 100 ms: change of y+z per ms, times 10000, above 350
		// counts as a hit. Two hits each within 500 ms of the last fire shakeSignal, at most once
		// per second.
		private void processShake(float[] v) {
			long t = System.currentTimeMillis();

			if (t - lastShakeResetTime > 500) {
				shakeCount = 0;
			}

			if (t - lastSampleTime > 100) {
				long dt = t - lastSampleTime;
				float td = ((Math.abs(v[1] + v[2] - lastValues[1] - lastValues[2]) / dt) * 10000);

				if (td > 350) {
					shakeCount++;

					if (shakeCount >= 2 && (t - lastShakeTime) > 1000) {
						lastShakeTime = t;
						shakeCount = 0;
						shakeSignal.dispatch(null);
					}

					lastShakeResetTime = t;
				}

				lastSampleTime = t;
			}

			// lastValues follows every event, while lastSampleTime moves only on measured samples.
			lastValues[0] = v[0];
			lastValues[1] = v[1];
			lastValues[2] = v[2];
		}

	};
	private Display display;
	private float smoothedX = Float.NaN;
	private float smoothedY = Float.NaN;

	public TiltSensor () {
		WindowManager window = (WindowManager)AppContext.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE);
		display = window.getDefaultDisplay();
	}

	public void setActive(boolean value) {
		if (active == value) return;
		active = value;
		if (value) {
			smoothedX = Float.NaN;
			smoothedY = Float.NaN;
		}

		updateRegistration();
	}

	public void setParallaxEnabled(boolean value) {
		if (parallaxEnabled == value) return;
		parallaxEnabled = value;
		// Turning parallax off sends the offset to zero and notifies, unless it is already within
		// tolerance of zero.
		if (!parallaxEnabled) setOffset(0, 0);

		updateRegistration();
	}

	private void updateRegistration() {
		if (sensorManager == null) {
			sensorManager = (SensorManager)AppContext.getInstance().getContext().getSystemService(Context.SENSOR_SERVICE);
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		}

		boolean isRunning = active;

		// Unregistering first lets a parallax change re-register at the new rate.
		if (registered) {
			sensorManager.unregisterListener(sensorListener, sensor);
			registered = false;
		}

		if (isRunning) {
			int speed = parallaxEnabled ? SensorManager.SENSOR_DELAY_GAME : SensorManager.SENSOR_DELAY_UI;
			sensorManager.registerListener(sensorListener, sensor, speed);
			registered = true;
		}
	}

	private synchronized void setOffset(float x, float y) {
		if (Math.abs(offset.x - x) < offsetToleranceX && Math.abs(offset.y - y) < offsetToleranceY) {
			return;
		}

		offset.x = x;
		offset.y = y;
		offsetChangedSignal.dispatch(null);
	}

	public synchronized Point2 getOffset() {
		return offset;
	}
}
