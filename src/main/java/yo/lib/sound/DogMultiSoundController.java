/*
 * Plays a random dog clip, 01 to 10, at random gaps of up to 60 s, whatever the weather. Each
 * timer event plays its clip and schedules the next one.
 */
package yo.lib.sound;

import rs.lib.sound.SoundManager;
import rs.lib.time.TimerEvent;
import rs.lib.util.RandomUtil;
import rs.lib.util.StringUtil;

public class DogMultiSoundController extends MultiSoundController {
	private TimerEvent myPendingEvent;
	
	public DogMultiSoundController(UniversalSoundContext context) {
		super(context);
	}

	public void update() {
		// run clears the field before it reschedules, so update starts a chain only when none is
		// pending and never queues a second one.
		if (myPendingEvent == null) scheduleSound();
	}
	
	private void scheduleSound ()
	{
		long dt = (long)(60000 * Math.random());
		
		final String name = "dog-" + StringUtil.twoDigits(RandomUtil.randomInt(1, 10));
		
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
		float pan = RandomUtil.randomInRange(-1, 1);
		// Volume is (0.1 to 0.3) × 0.1 × 4, which gives 0.04 to 0.12.
		float volume = (float) ((0.1f + 0.2f * Math.random()) * 0.1f * 4);
		
		SoundManager.Clip clip = myPool.loadClip(path);
		clip.loop = 0;
		clip.balance = pan;
		clip.volume = volume;
		clip.play();
	}

}
