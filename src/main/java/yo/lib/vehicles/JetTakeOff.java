/*
 * Simulates a jet take-off run on each timer tick. The plane starts three seconds of travel beyond
 * one edge, speeds up while over the land, and switches from running to flying once past a liftoff
 * point. It then climbs and tilts until it is as far past the other edge, and finishes. A looping
 * jet sound follows the plane's position and distance.
 */
package yo.lib.vehicles;

import rs.lib.Log2;
import rs.lib.action.Actor;
import rs.lib.event.Event;
import rs.lib.sound.SoundContext;
import rs.lib.sound.SoundEffect;
import rs.lib.util.NumberUtil;
import rs.lib.util.RandomUtil;

public class JetTakeOff extends PlaneBehavior {
	private float takeoffDistance;
	private long lastTime;
	private SoundEffect jetSound;
	private String state = "running";
	public float minX = 0;
	public float maxX = 100;
	public float baseY = 100;
	/**
	 * NaN means unset, and doStart then picks a random liftoff point from 400 before to 100 past
	 * the land centre.
	 */
	private float liftoffDistance = Float.NaN;
	private float landWidth = planePart.getLandscape().getLand().getWidth();
	
	public JetTakeOff(PlanePart planePart) {
		super(planePart);
	}

	@Override
	protected void doStart() {
		lastTime = System.currentTimeMillis();
		if (Float.isNaN(liftoffDistance)) {
			liftoffDistance = RandomUtil.randomInRange(-400, 100);
		}
		// Three seconds of travel at the current speed; with xSpeed 595 the plane starts 1785
		// units off the edge.
		takeoffDistance = Math.abs(getPlaneDob().xSpeed) * 3000 / 1000;
		getPlaneDob().setX(getPlaneDob().xSpeed > 0 ? -takeoffDistance : landWidth + takeoffDistance);
		
		SoundContext sm = planePart.getSoundManager();
		if (sm != null) {
			jetSound = new SoundEffect(sm, "yolib/jet1_loop.ogg");
			jetSound.priority = 1;
			jetSound.setActive(isPlay());
			jetSound.setEnabled(true);
		}
	}

	@Override
	protected void doFinish() {
		if (jetSound != null) {
			jetSound.release();
			jetSound = null;
		}
	}

	@Override
	protected void doPlay(boolean value) {
		super.doPlay(value);
		if (value) {
			// Restarting the clock on resume keeps paused time out of the next movement step.
			lastTime = System.currentTimeMillis();
		}
		if (jetSound != null) {
			jetSound.setActive(value);
		}
	}

	@Override
	protected void onTimer(Event e) {
		float scale = planePart.getVectorScale();
		Actor dob = getPlaneDob();
		long now = System.currentTimeMillis();
		float deltaMs = (now - lastTime) / Log2.timeDivider;
		lastTime = now;
		float dx = dob.xSpeed * deltaMs / 1000;
		float newX = dob.getX() + dx;
		dob.setX(newX);
		// Signed offset from the land centre, flipped for leftward motion so a positive value
		// means past the centre in the travel direction.
		float distance = dob.getX() - landWidth / 2; 
		if (dx < 0) {
			distance = -distance;
		}
		float absDistance = Math.abs(distance);
		float width = landWidth / 2;
		boolean isUnderPlane = newX > minX && newX < maxX;
		if (isUnderPlane)
		{
			float accel = deltaMs * 45.9375f / 1000;
			accel *= scale;
			if (dx < 0) {
				accel = -accel;
			}
			dob.xSpeed += accel;
		}
		
		if (state == "running") {
			if (distance > liftoffDistance) {
				state = "flying";
			}
		}
		else if (state == "flying") {
			// The run began at -(takeoffDistance + width), so finishing here ends symmetrically on
			// the far side.
			if (distance > takeoffDistance + width) {
				finish();
				return;
			}
			
			
			float newY = dob.ySpeed * deltaMs / 1000 * 0.7f * scale + dob.getY();
			dob.ySpeed += deltaMs * -300 / 1000 * scale;
			dob.setY(newY);
			float r0 = -5 * scale;
			float r1 = 850 * scale;
			float r = NumberUtil.interpolate(distance - liftoffDistance, r0, r1, 0, 5.25f);
			if (dx > 0) {
				r = -r;
			}
			dob.setRotation((float)(r * Math.PI / 180d));
		}
		
		SoundEffect se = jetSound;
		if (se != null) {
			// Pan runs from -1 at the left edge through 0 at the centre to 1 at the right. Volume
			// stays 0.8 within half the land width and falls linearly over takeoffDistance beyond
			// that.
			float balance = dob.getX() / landWidth * 2 - 1;
			float volume = 0.8f;
			if (absDistance > width) {
				volume *= 1 - (absDistance - width) / takeoffDistance;
			}
			se.setBalance(balance);
			se.setVolume(volume);
		}
	}

	public void setLiftoffDistance(float value) {
		liftoffDistance = value;
	}
}
