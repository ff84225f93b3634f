/*
 * Plays a goat clip at random gaps of up to 120 s while the sun is at or above the horizon. The
 * volume and pan come from the public fields at play time.
 */
package yo.lib.sound;

import rs.lib.sound.SoundManager;
import rs.lib.time.TimerEvent;

public class SheepFlockSoundController extends MultiSoundController {
	
	public float volumeFactor = 1.0f;
	public float pan = 0.0f;

	private TimerEvent myPendingEvent;
	private boolean myIsRunning = false;
	
	public SheepFlockSoundController(UniversalSoundContext context) {
		super(context);
	}

	public void update() {
		UniversalSoundContext context = mySoundContext;

		// day
		boolean requested = context.sunElevation >= 0;
		
		// The chain starts or stops only when daytime flips, and myIsRunning keeps a single chain
		// running.
		if (myIsRunning != requested) {
			
			if (myPendingEvent != null) mySoundContext.timerQueue.removeEvent(myPendingEvent);

			myIsRunning = requested;
			if (requested) {
				scheduleSound();
			}
		}
		
	}
	
	private void scheduleSound ()
	{
		long dt = (long)(120000 * Math.random());
		final String name = "goat";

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
		SoundManager.Clip clip = myPool.loadClip(path);

		// The base volume is 0.05 to 0.1 times volumeFactor, clamped to 0..1; for example, a
		// volumeFactor of 4 gives 0.2 to 0.4.
		clip.volume = (float) Math.min(1f, Math.max(0f, (0.05f + 0.05f * Math.random()) * volumeFactor));
		clip.balance = pan;
		clip.play();
	}
}
