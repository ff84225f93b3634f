/*
 * Turns touch events into fling inertia along one axis. onDown starts a new sample list, and
 * onMove adds samples that hold the change in position and time since the previous sample.
 * computeVelocity turns the last 150 ms of samples into dp per millisecond. startInertia clamps
 * that velocity and starts a 16 ms timer whose listener sends InertiaEvent objects on dispatcher,
 * each giving a pixel step that shrinks by 5% per 60 fps frame. onDown must come first, because
 * the other calls read the list it creates.
 */
package rs.lib.ui;

import android.view.MotionEvent;

import java.util.ArrayList;

import rs.lib.Constants2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.render.Point2;
import rs.lib.util.CoreUtil;
import rs.lib.util.Timer;

public class FlingTracker {
	private ArrayList<TouchSample> samples;
	private EventListener inertiaListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			long time = System.currentTimeMillis();
			ticker.update();
			long dt = time - lastFrameTime;
			lastFrameTime = time;
			float frameDuration = 1000f / 60f;
			// Ticks can arrive late, so the elapsed time is split into 60 fps frames: a dt of 40
			// ms gives round(40 / 16.67) = 2 frames, and a dt under about 8 ms gives none.
			int totalFramesCount = Math.round(dt / frameDuration);
			
			// catch up on every 60 fps frame elapsed since the last tick
			for (int i = 0; i < totalFramesCount; i++) {
				// The step uses the speed from before this frame's 5% decay. Once the decayed
				// speed falls under minVelocity, the timer stops and that last step is not sent.
				float deltaPosition = velocity * Constants2.dpiScale * frameDuration;
				velocity = velocity * 0.95f;
				if (Math.abs(velocity) < minVelocity) {
					ticker.stop();
					break;
				}
				InertiaEvent e2 = new InertiaEvent(deltaPosition);
				dispatcher.dispatch(e2);
			}
		}
	};
	
	public Signal dispatcher = new Signal();
	private boolean horizontal = true;
	private float velocity = 0;
	private float minVelocity = 0.0001f;
	private float maxVelocity = 0.1f;
	private long lastFrameTime = -1;
	private String orientation = "horizontal";
	private Timer ticker = new Timer(16);
	
	public FlingTracker() {
		ticker.tickDispatcher.add(inertiaListener);
	}
	
	public void dispose() {
		ticker.tickDispatcher.remove(inertiaListener);
		ticker.stop();
		// With the ticker gone, startInertia and stopInertia can no longer be called after
		// dispose.
		ticker = null;
	}
	
	public void onDown(MotionEvent event) {
		samples = new ArrayList<TouchSample>();
		// When horizontal is false the coordinates are swapped, so position.x is always the scroll
		// axis.
		Point2 position = new Point2(horizontal ? event.getX() : event.getY(), horizontal ? event.getY() : event.getX());
		long time = System.currentTimeMillis();
		TouchSample sample = new TouchSample(time, position);
		samples.add(sample);
	}
	
	public void onMove(MotionEvent event) {
		if (samples == null) return;
		long time = System.currentTimeMillis();
		Point2 position = new Point2(horizontal ?  event.getX() : event.getY(), horizontal ? event.getY() : event.getX());
		TouchSample sample = new TouchSample(time, position);
		TouchSample prevSample = samples.get(samples.size() - 1);
		if (prevSample != null) {
			// Only the change along the scroll axis is kept.
			sample.deltaPosition = position.x - prevSample.position.x;
			sample.deltaTime = time - prevSample.time;
			samples.add(sample);
		}
	}
	
	public void onUp(MotionEvent event) {
	}
	
	public void onCancel(MotionEvent event) {
	}
	
	public float computeVelocity() {
		long duration = 0;
		long distance = 0;
		long time = System.currentTimeMillis();
		// only the last 150 ms of movement count
		while (samples.size() != 0 && time - samples.get(0).time >= 150){
			samples.remove(0);
		}
		if (samples.size() == 0) return 0;
		for (int i = 0; i < samples.size(); i++) {
			TouchSample sample = samples.get(i);
			// distance is a long, so each compound addition truncates the float delta toward zero.
			distance += sample.deltaPosition;
			duration += sample.deltaTime;
		}

		// Example: deltas of 12 and 10 px over 16 ms each, with dpiScale 2, give 22 / 2 / 32 ≈
		// 0.34 dp/ms. A single 16 ms move is under 20 ms and gives 0.
		if (duration < 20) {
			return 0;
		}
		else {
			float velocity =  (float)distance / Constants2.dpiScale / duration;
			return velocity;
		}
	}
	
	public void startInertia() {
		computeVelocity();
		if (samples == null) return;
		this.velocity = computeVelocity();
		// Velocity is capped in both directions.
		if (this.velocity > maxVelocity) this.velocity = maxVelocity;
		if (this.velocity < -maxVelocity) this.velocity = -maxVelocity;
		lastFrameTime = System.currentTimeMillis();
		ticker.start();
	}
	
	public void stopInertia() {
		velocity = 0;
		ticker.stop();
	}
	
	public void setOrientation(String value) {
		if (!CoreUtil.equalsNullSafe(orientation, value)) {
			orientation = value;
			// Any value other than "vertical", null included, means horizontal.
			horizontal = !CoreUtil.equalsNullSafe(orientation, "vertical");
		}
	}


	public static class InertiaEvent extends Event {
		
		/**
		 * Holds the pixel step for one frame that the inertia listener computes, not a speed.
		 */
		public float velocity;
		
		public InertiaEvent(float velocity) {
			super("inertia");
			this.velocity = velocity; 
		}
	}
}
