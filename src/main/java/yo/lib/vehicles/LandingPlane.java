/*
 * Drives one plane landing as a timer script with three states: flying in level, descending to the
 * ground, and taxiing until the plane passes the far bound, then finishing. Start moves the plane
 * back by the distance it covers in four seconds, and opens a landing sound when a sound context
 * exists. Each tick advances x by speed times the elapsed wall-clock time and handles the current
 * state. It then sets the nose rotation, and the sound's volume and pan from the plane's screen
 * position.
 */
package yo.lib.vehicles;

import rs.lib.Log2;
import rs.lib.action.Actor;
import rs.lib.event.Event;
import rs.lib.sound.MusicPlayer;
import rs.lib.sound.SoundContext;
import rs.lib.sound.SoundManager;
import rs.lib.util.NumberUtil;

public class LandingPlane extends PlaneBehavior {

	private MusicPlayer landingSound;
	private float landingDistance;

	/**
	 * Compared by reference, which holds because only these same string literals are ever
	 * assigned.
	 */
	private String state = "flyIn";

	public float minX = 0;
	public float maxX = 100;
	public float groundY = 0;

	/**
	 * NaN until the first taxi tick records where taxiing began.
	 */
	private float lockedX = Float.NaN;
	private float screenWidth = 0;

	public LandingPlane(PlanePart planePart) {
		super(planePart);
		screenWidth = planePart.getLandscape().getLand().getWidth();
	}

	@Override
	protected void doStart() {
		interval = System.currentTimeMillis();
		// Distance covered in 4000 ms, so at xSpeed 100 it is 400 units.
		landingDistance = 4000 * Math.abs(getPlaneDob().xSpeed) / 1000f;
		Actor planeDob = getPlaneDob();
		float x0 = getPlaneDob().getX();

		planeDob.setX(x0 + ((getPlaneDob().xSpeed > 0) ? -landingDistance : landingDistance));
		SoundContext soundContext = planePart.getSoundManager();
		if (soundContext != null) {
			landingSound = new MusicPlayer(soundContext, "yolib/landing_full");
			landingSound.setVolume(0);
			landingSound.setEnabled(isPlay());
			landingSound.setPlayRequested(true);
		}
	}

	@Override
	protected void doFinish() {
		if (landingSound != null) {
			landingSound.release();
			landingSound = null;
		}
	}

	@Override
	protected void doPlay(boolean value) {
		super.doPlay(value);
		if (value) {
			// Resetting the reference time on resume keeps the paused span out of the next elapsed
			// value.
			interval = System.currentTimeMillis();
		}

		if (landingSound != null) {
			landingSound.setEnabled(value);
		}
	}

	@Override
	protected void onTimer(Event event) {

		float vs = planePart.getVectorScale();
		float vol = 1;
		float angle = 0;

		Actor planeDob = getPlaneDob();

		long moment = System.currentTimeMillis();

		// Milliseconds of wall-clock time since the previous tick, divided by timeScale.
		float elapsed = (float)(moment - interval) / Log2.timeScale;

		interval = moment;

		float dx = planeDob.xSpeed * elapsed / 1000f;
		planeDob.setX(planeDob.getX() + dx);

		// states: flyIn -> landing -> taxi, one state handled per tick
		if (state == "flyIn") {

			float distance;
			if (planeDob.xSpeed > 0) {
				distance = minX - getPlaneDob().getX();
			}
			else {
				distance = getPlaneDob().getX() - maxX;
			}

			if (distance < landingDistance) {
				// Within landingDistance of the bound, volume rises from 0 toward 1 as distance
				// shrinks; halfway there it is 0.5.
				vol = 1 - distance / landingDistance;
			}

			if (distance < 0) {
				state = "landing";
			}
		}

		else if (state == "landing") {

			planeDob.setY(planeDob.getY() + planeDob.ySpeed * elapsed / 1000f);
			// Nose angle goes from 10 degrees at 400*vs above the ground to 2 at ground level;
			// descents slower than 20*vs stay level.
			angle = NumberUtil.interpolate(groundY - planeDob.getY(), 0, 400*vs, 2, 10);
			if (planeDob.ySpeed < 20*vs) angle = 0;

			// Touchdown counts only while descending; y is clamped to the ground before the switch
			// to taxi.
			if ((planeDob.ySpeed > 0) && (planeDob.getY() >= groundY)) {
				planeDob.setY(groundY);
				state = "taxi";
				playTireScreech();
			}
		}

		else if (state == "taxi") {
			float distance;

			if (planeDob.xSpeed > 0) {
				distance = maxX - getPlaneDob().getX();
			}
			else {
				distance = getPlaneDob().getX() - minX;
			}

			if (distance < 200*vs) {
				// Volume fades out over the last 200*vs before the far bound.
				vol = distance / (200*vs);
			}

			if (distance < 0) {
				finish();
				return;
			}

			if (Float.isNaN(lockedX)) {
				lockedX = planeDob.getX();
				angle = 2;
			}
			else {
				// Nose drops from 2 degrees at touchdown to 0 after rolling 200*vs.
				angle = NumberUtil.interpolate(Math.abs(planeDob.getX() - lockedX), 0, 200*vs, 2, 0);
			}

			if (Math.abs(planeDob.xSpeed) > 150*vs) {
				// While above 150*vs, speed loses 0.9% per tick, so it decays toward that value.
				planeDob.xSpeed *= 0.991f;
			}
		}

		// The degree angle is converted to radians and mirrored for rightward motion.
		planeDob.setRotation((float)(((dx > 0) ? -angle : angle) * Math.PI / 180));

		if (landingSound != null) {
			// Pan runs from -1 at the left screen edge to 1 at the right; volume peaks at 0.12.
			landingSound.setBalance(planeDob.getScreenX() / screenWidth * 2 - 1);
			landingSound.setVolume((float)(vol * 0.12));
		}
	}

	private void playTireScreech() {

		SoundManager sm = planePart.getPlanesPart().getPlaneSound();
		if (sm != null) {
			SoundManager.Clip clip = sm.loadClip("yolib/tire_screech_1");
			clip.volume = 0.2f;
			clip.play();
		}
	}
}
