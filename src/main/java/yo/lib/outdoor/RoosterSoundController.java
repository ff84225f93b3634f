/*
 * Plays random rooster calls, with an occasional goat, on the sound context's timer queue while
 * the sun is above the horizon. The gap between calls depends on sun elevation. updateSchedule
 * replaces the pending sound whenever that rate changes, and each sound that plays schedules the
 * next one.
 */
package yo.lib.outdoor;

import rs.lib.sound.Clip;
import rs.lib.time.TimerEvent;
import rs.lib.util.NumberUtil;
import rs.lib.util.RandomUtil;
import rs.lib.util.StringUtil;

import yo.lib.sound.MultiSoundController;
import yo.lib.sound.UniversalSoundContext;

public class RoosterSoundController extends MultiSoundController {
	
	private TimerEvent scheduledSound;
	private float lastRoosterRate = Float.NaN;

	public RoosterSoundController(UniversalSoundContext soundContext) {
		super(soundContext);
	}
	
	public void updateSchedule() {
		
		float m = Float.NaN;
		if (!Double.isNaN(mySoundContext.sunElevation) && mySoundContext.sunElevation > 0) {
			m = 100 * NumberUtil.interpolate((float)mySoundContext.sunElevation, 0, 8, 10, 1);
		}
		
		// NaN never equals NaN, so while the sun is down this branch runs on every call; it then
		// only removes any pending sound.
		if (lastRoosterRate != m) {
			lastRoosterRate = m;
			if (scheduledSound != null) mySoundContext.timerQueue.remove(scheduledSound);
			if (!Float.isNaN(m)) scheduleNextSound();
		}
	}
	
	private void scheduleNextSound() {
		
		// The delay is uniform between zero and twice the rate times 1000. A rate of 500 gives
		// anything from 0 to 1000000.
		long time = (long)(lastRoosterRate * 1000 * Math.random() * 2);

		// 90% chance rooster, 10% goat
		String path = "";
		float r = (float) Math.random();
		if (r < 0.9) {
			path = "rooster-" + StringUtil.twoDigits(RandomUtil.randomInt(1, 3));
		} else if (r < 1.0) {
			path = "goat";
		}
		
		final String soundPath = "yolib/" + path;
		
		scheduledSound = new TimerEvent(time) {
			@Override
			public void run(boolean isCanceled) {
				// The field is cleared first so that updateSchedule does not try to remove an
				// event that has already run.
				scheduledSound = null;
				if (!isCanceled) {
					float b = RandomUtil.randomInRange(-1, 1);
					float v = 4 * (float)(0.05 + Math.random() * 0.1);
					Clip clip = myPool.get(soundPath);
					clip.loop = 0;
					clip.balance = b;
					clip.volume = v;
					clip.play();
					scheduleNextSound();
				}
			}
		};
		mySoundContext.timerQueue.add(scheduledSound);
		
	}

}
