/*
 * Plays random frog calls on the shared timer queue, spaced by a delay factor that starts at 10
 * seconds. The factor is rescaled near sunset and changed by rain and temperature, and it is NaN,
 * meaning silent, in winter. A change of factor removes the pending event and, unless the factor
 * is NaN, starts a new chain in which each event plays its preselected clip and schedules the
 * next.
 */
package yo.lib.sound;

import rs.lib.sound.SoundManager;
import rs.lib.time.TimerEvent;
import rs.lib.util.NumberUtil;
import rs.lib.util.RandomUtil;
import rs.lib.util.StringUtil;

/**
 * Picks up frog sounds.
 */
public class FrogMultiSoundController extends MultiSoundController {
	private TimerEvent myPendingEvent;
	private float myDelayFactor = Float.NaN;

	public FrogMultiSoundController(UniversalSoundContext context) {
		super(context);
	}

	public void update() {
		UniversalSoundContext context = mySoundContext;
		// calculate delay factor
		float delayFactor = Float.NaN;
		delayFactor = 1f * 10;
		// In winter the factor is NaN, and the else skips the elevation rescaling.
		if (context.isWinterOrNaked()) delayFactor = Float.NaN;
		else if (!Double.isNaN(context.sunElevation) && !context.isSunRising) {
			if (context.sunElevation < 0) {
				delayFactor = 1 * 10f * NumberUtil.interpolate((float) context.sunElevation, -1, 0, 1, 0.1f);
			} else if (context.sunElevation < 1) {
				delayFactor = 1 * 10f * NumberUtil.interpolate((float) context.sunElevation, 0, 1, 0.1f, 1);
			}
		}
		if (context.rainIntensity != null) {
			// Light rain spaces the frogs out; heavier rain silences them.
			if ("light".equals(context.rainIntensity)) {
				delayFactor *= 2f;
			} else {
				delayFactor = Float.NaN;
			}
		}
		if (context.tem < 0) {
			delayFactor = Float.NaN;
		}

		// NaN never equals NaN, so while silent this block reruns on each update and only removes
		// an event that is still pending.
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
		// In 3% of cases the gap is up to four times the usual maximum.
		if (Math.random() < 0.03) {
			dt = (long) (4 * myDelayFactor * 1000 * Math.random());
		} else {
			dt = (long) (myDelayFactor * 1000 * Math.random());
		}

		// The clip, 01 to 12, is picked at scheduling time and captured by the event.
		final String name = "frog-" + StringUtil.twoDigits(RandomUtil.randomInt(1, 12));

		myPendingEvent = new TimerEvent(dt) {
			@Override
			public void run(boolean canceled) {
				myPendingEvent = null;
				if (canceled) return;
				startSound(name);
				scheduleSound();
			}
		};
		
		mySoundContext.timerQueue.addEvent(myPendingEvent);
	}

	private void startSound (String name) {
		String path = "yolib/" + name;
		int loopCount = 0;
		float pan = RandomUtil.randomInRange(-1, 1);
		float x = (float) Math.random();
		// just higher probability of weak frog (w = 0.2 .. 1.2)
		float w = 0.2f + x * (1 * x * x * x);
		float volume = 0.2f * w * 4;
		SoundManager.Clip clip = myPool.loadClip(path);
		clip.loop = loopCount;
		clip.balance = pan;
		clip.volume = volume;
		clip.play();
	}
}
