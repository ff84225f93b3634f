/*
 * Plays random duck calls on the shared timer queue. The delay factor starts at 10 and is changed
 * by season, rain and temperature read from the shared context, with NaN meaning silence. A change
 * of factor removes the pending event and, unless the factor is NaN, starts a new chain in which
 * each event plays a clip and schedules the next.
 */
package yo.lib.sound;

import rs.lib.sound.SoundManager;
import rs.lib.time.TimerEvent;
import rs.lib.util.RandomUtil;
import rs.lib.util.StringUtil;

public class DuckMultiSoundController extends MultiSoundController {

	public boolean isSunRising;
	public String rainIntensity;
	public String seasonId;
	public float windSpeed, tem;
	public float sunElevation;
	
	private TimerEvent myPendingEvent;
	private float myDelayFactor = Float.NaN;
	
	public DuckMultiSoundController(UniversalSoundContext context) {
		super(context);
	}

	/**
	 * Reads the weather from the shared context, as the frogs and birds do.
	 */
	public void update() {
		// calculate delay factor
		float delayFactor = Float.NaN;
		// A base factor of 10 gives gaps of up to 10 s between calls.
		delayFactor = 1f * 10;
		if (mySoundContext.isWinterOrNaked()) delayFactor = Float.NaN;
		if (mySoundContext.rainIntensity != null) {
			// Light rain spaces the ducks out; heavier rain silences them.
			if ("light".equals(mySoundContext.rainIntensity)) {
				// Light rain doubles the gaps to as much as 20 s. A factor already NaN from winter
				// stays NaN.
				delayFactor *= 2f;
			} else {
				delayFactor = Float.NaN;
			}
		}
		if (mySoundContext.tem < 0) {
			delayFactor = Float.NaN;
		}

		// NaN never equals NaN, so this block reruns on every update while silent, removing a
		// pending event only if one is still set.
		if (myDelayFactor != delayFactor) {
			myDelayFactor = delayFactor;

			if (myPendingEvent != null) mySoundContext.timerQueue.removeEvent(myPendingEvent);

			if (!Float.isNaN(delayFactor)) {
				scheduleSound();
			}
		}
	}

	private void scheduleSound() {
		long dt;
		// In 1% of cases the gap is four times longer, up to 40 s at a factor of 10.
		if (Math.random() < 0.01) {
			dt = (long) (4 * myDelayFactor * 1000 * Math.random());
		} else {
			dt = (long) (myDelayFactor * 1000 * Math.random());
		}

		myPendingEvent = new TimerEvent(dt) {
			@Override
			public void run(boolean canceled) {
				myPendingEvent = null;
				if (canceled) return;

				// The clip is picked when the event fires, not when it is scheduled.
				int index = RandomUtil.randomInt(1, 8);

				startSound(index);
				scheduleSound();
			}
		};

		mySoundContext.timerQueue.addEvent(myPendingEvent);
	}

	private void startSound(int index) {
		String name = "duck-" + StringUtil.twoDigits(index);
		String path = "yolib/" + name;
		int loopCount = 0;
		// Only clips 04 to 07 may repeat.
		if (index >= 4 && index <= 7) {
			loopCount = RandomUtil.randomInt(1, 5) - 1;
		}
		float pan = RandomUtil.randomInRange(-1, 1);
		float x = (float) Math.random();
		// just higher probability of weak sound (w = 0.2 .. 1.2)
		float w = 0.2f + x * (1.0f * x * x * x);
		float volume = 0.5f * w * 4;

		SoundManager.Clip clip = myPool.loadClip(path);
		clip.loop = loopCount;
		clip.balance = pan;
		clip.volume = volume;
		clip.play();
	}
}
