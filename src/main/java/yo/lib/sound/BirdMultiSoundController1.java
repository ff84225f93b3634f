/*
 * Plays random bird calls through the shared timer queue, spaced by a delay factor that update
 * derives from sun elevation, rain, temperature, wind and season. A NaN factor means silence. When
 * the factor changes, any pending event is removed and, if the new factor is a number, a new chain
 * starts. Each event plays one clip and schedules the next, so at most one event is pending at a
 * time.
 */
package yo.lib.sound;

import rs.lib.sound.SoundManager;
import rs.lib.time.TimerEvent;
import rs.lib.util.NumberUtil;
import rs.lib.util.RandomUtil;
import rs.lib.util.StringUtil;

import yo.lib.model.location.climate.SeasonMap;

/**
 * Picks up bird sounds: tweet, trr, etc.
 */
public class BirdMultiSoundController1 extends MultiSoundController {
    private static final float BIRD_TWEET_VOLUME_FACTOR = 0.2f;
	private static final int CUCKOO_INDEX = 15;
	private static final int TRR_INDEX = 5;
	private static final int[] FREQUENT = { 1, 2, 3, 4, 6, 7, 8, 9, 10, 11, 12, 13, 14};
	private TimerEvent myPendingEvent;
	private float myDelayFactor = Float.NaN;

	public BirdMultiSoundController1(UniversalSoundContext context) {
		super(context);
	}

	public void update() {
		UniversalSoundContext context = mySoundContext;
		// calculate delay factor
		float delayFactor = Float.NaN;
		// the higher the sun, the shorter the delay between tweets
		if (!Double.isNaN(context.sunElevation) && context.sunElevation > 0) {
			delayFactor = 1f * NumberUtil.interpolate((float) context.sunElevation, 0, 8, 10, 1);
		} else {
			delayFactor = Float.NaN;
		}
		if (context.rainIntensity != null) {
			// Light rain spaces the birds out; heavier rain silences them.
			if ("light".equals(context.rainIntensity)) {
				// NaN times 2 stays NaN, so light rain cannot start birds when the sun is down.
				delayFactor *= 2f;
			} else {
				delayFactor = Float.NaN;
			}
		}
		// A NaN temperature fails this test, so an unknown temperature does not silence the birds.
		if (context.tem < 0) {
			delayFactor = Float.NaN;
		}
		if (context.windSpeed > 12) {
			delayFactor = Float.NaN;
		}
		if (!Float.isNaN(delayFactor) && (SeasonMap.SEASON_WINTER.equals(context.seasonId) || SeasonMap.SEASON_NAKED.equals(context.seasonId))) delayFactor = Float.NaN;

		// NaN never equals NaN, so this block reruns on every update while the factor is NaN; that
		// is harmless, because it only removes an event if one is still set.
		if (myDelayFactor != delayFactor) {
			myDelayFactor = delayFactor;

			if (myPendingEvent != null) mySoundContext.timerQueue.removeEvent(myPendingEvent);

			if (!Float.isNaN(delayFactor)) {
				scheduleSound();
			}
		}
	}
	
	private void scheduleSound ()
	{
		long dt;
		// In 1% of cases the gap ignores the factor and is up to 20 s. Otherwise it is up to 5 s
		// times the factor, for example up to 50 s at a factor of 10.
		if (Math.random() < 0.01f) {
			dt = (long)(20000 * Math.random());
		}
		else {
			dt = (long)(5000 * Math.random() * myDelayFactor);
		}
		
		int index;
		// The frequent set is used 98% of the time. Of the remaining 2%, cuckoo gets 70% (1.4%
		// overall) and trr gets 30% (0.6% overall).
		if (Math.random() < 0.98) {
			// pick a random tweet (except cuckoo)
			int i = RandomUtil.randomInt(0, FREQUENT.length - 1);
			index = FREQUENT[i];
		}
		else {
			if (Math.random() < 0.7) {
				index = CUCKOO_INDEX;
			}
			else {
				index = TRR_INDEX;
			}
		}
		
		final String name = "multi_tweet-" + StringUtil.twoDigits(index);
		
		int loopCount = 0;
		// The trr clip never repeats. Any other clip repeats in 30% of cases, and below 0.02 it
		// takes the longer repeat range instead.
		if (index != TRR_INDEX) {
			float q = (float)Math.random();
			if (q < 0.3f) {
				loopCount = RandomUtil.randomInt(2, 5) - 1;
				if (q < 0.02f) loopCount = RandomUtil.randomInt(5, 8) - 1;
			}
		}
		
		final int finalLoopCount = loopCount;
		
		myPendingEvent = new TimerEvent(dt) {
			@Override
			public void run(boolean canceled) {
				// The field is cleared before anything else, so removeEvent never targets an event
				// that has already fired.
				myPendingEvent = null;
				if (canceled) return;
				startSound(name, finalLoopCount);
				scheduleSound();
			}
		};
		
		mySoundContext.timerQueue.addEvent(myPendingEvent);
	}
	
	private void startSound (String name, int loopCount) {
		String path = "yolib/" + name;
		float pan = RandomUtil.randomInRange(-1, 1);
		// Volume is (0.1 to 0.6) × 0.2 × 4, which gives 0.08 to 0.48.
		float volume = (float) ((0.1f + 0.5f * Math.random()) * BIRD_TWEET_VOLUME_FACTOR * 4);
		
		SoundManager.Clip clip = myPool.loadClip(path);
		clip.loop = loopCount;
		clip.balance = pan;
		clip.volume = volume;
		clip.play();
	}
}
