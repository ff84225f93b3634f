/*
 * Plays an endless, randomized chain of bird and farm animal sounds as an alarm. onStart records
 * the start time and schedules the first TimerEvent. Each event that fires uncanceled plays the
 * sound chosen for it and schedules the next one after a random delay of 0 to 2 seconds, so at
 * most one event is pending at a time. During the first 15 seconds volumeFactor ramps up from 0
 * and only tweets are picked; after that, 5% of picks are animal sounds. onStop removes the
 * pending event, which ends the chain.
 */
package yo.app.alarm;

import rs.lib.time.TimerEvent;
import rs.lib.sound.SoundContext;
import rs.lib.sound.SoundManager;
import rs.lib.util.RandomUtil;
import rs.lib.util.StringUtil;

public class FarmAnimalAlarm extends AlarmSound {
	private static final int[] soundIds = new int[] {1,2,3,4,6,7,8,9,10,11,12,13,14};
	private TimerEvent pendingSound;
	private long startTimeMillis;
	private float volumeFactor = 0f;

	public FarmAnimalAlarm(SoundContext soundContext) {
		super(soundContext);
	}

	@Override
	protected void onStart() {
		startTimeMillis = System.currentTimeMillis();

		scheduleNextSound();
	}

	@Override
	protected void onStop() {
		if (pendingSound != null) scheduler.removeEvent(pendingSound);
	}

	private void scheduleNextSound() {
		long delay=(long)(2000*Math.random());

		long playTimeMillis = System.currentTimeMillis() - startTimeMillis;

		String soundId = null;
		float soundVolume = 1f;
		int repeat = 0;

		//warm-up lasts for the first 15 seconds
		boolean isWarmingUp = active && playTimeMillis <= 15000L;

		boolean isAnimal = false;
		
		if (isWarmingUp) {
			//calculate volume 
			if (active) volumeFactor = (float)playTimeMillis / 15000L;
		} else {
			volumeFactor = 1.0f;
			
			double r = Math.random();
			// Inside the 5% animal branch, the second roll splits as horse 5%, cow 15%, rooster
			// 70% and goat 10%.
			if (r < 0.05) {
				isAnimal = true;
				r = Math.random();
				if (r < 0.05) {
					soundId = "horse_neigh-" + StringUtil.twoDigits(RandomUtil.randomInt(1, 2));
				} else if (r < 0.2) {
					soundId = "moo-" + StringUtil.twoDigits(RandomUtil.randomInt(1, 4));
				} else if (r < 0.90 ) {
					soundId = "rooster-" + StringUtil.twoDigits(RandomUtil.randomInt(1, 3));
				} else {
					soundId = "goat";
				}
			}
		} 
		
		if (!isAnimal) {
			int id;
			if (isWarmingUp && Math.random() < 0.1) {
				if (Math.random() < 0.7) {
					id = 15;
				} else {
					id = 5;
				}
			} else {
				int index = RandomUtil.randomInt(0, soundIds.length-1);
				id = soundIds[index];
			}
			soundId = "multi_tweet-" + StringUtil.twoDigits(id);
			
			if (id == 5) {
				soundVolume = 0.1f;
				repeat = 0;
			} else {
				float f = (float)Math.random();
				if (f < 0.3f) {
					repeat = RandomUtil.randomInt(2,5)-1;
					if (f < 0.02f) {
						repeat = RandomUtil.randomInt(5,8)-1;
						soundVolume = 0.1f;
					} else {
						soundVolume = 0.1f;
					}
				} else {
					soundVolume = 0.1f;
				}
			}
		}
		
		final String soundCopy = soundId;
		final float soundVolumeCopy = soundVolume;
		final int repeatCopy = repeat;
		pendingSound = new TimerEvent(delay) {

			@Override
			public void run(boolean canceled) {
				pendingSound = null;
				if (!canceled) {
					playSound(soundCopy, soundVolumeCopy, repeatCopy);
					scheduleNextSound();
				}
			}
		};
		scheduler.addEvent(pendingSound);
	}


	private void playSound (String soundId, float soundVolume, int repeat) {
		String path = "yolib/" + soundId;
		float balance = RandomUtil.randomInRange(-1f, 1f);
		// The random gain is between 0.1 and 0.6, then multiplied by 4, the base volume, the clip
		// volume and the ramp. With base 1, tweet volume 0.1, factor 1 and a random of 0.5, this
		// gives 0.35 × 4 × 0.1 = 0.14.
		float volume = (float)((0.1f + 0.5f * Math.random()) * 4 * getBaseVolume() * soundVolume  * volumeFactor);
			
		SoundManager.Clip clip = soundManager.loadClip(path);
		clip.loop = repeat;
		clip.balance = balance;
		clip.volume = volume;
		clip.play();

	}
}
