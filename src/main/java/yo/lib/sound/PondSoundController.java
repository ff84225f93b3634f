/*
 * Runs pond sounds. Each update first drives the frog and duck sub-controllers, then schedules
 * goose, heron and crane calls while the sun is above the horizon outside winter. A change of
 * delay factor removes the pending event and, unless the factor is NaN, starts a new chain in
 * which each event plays a clip and schedules the next.
 */
package yo.lib.sound;

import rs.lib.sound.SoundManager;
import rs.lib.time.TimerEvent;
import rs.lib.util.NumberUtil;
import rs.lib.util.RandomUtil;
import rs.lib.util.StringUtil;

/**
 * Controls pond activity sounds: geese, herons, cranes, frogs, ducks.
 */
public class PondSoundController extends MultiSoundController {

	private TimerEvent myPendingEvent;
	private float myDelayFactor = Float.NaN;
	private FrogMultiSoundController myFrogController;
	private DuckMultiSoundController myDuckController;
	private SoundManager mySoundPool;

	public PondSoundController(UniversalSoundContext context) {
		super(context);
		mySoundPool = new SoundManager(context.soundManager);
		mySoundContext.add(mySoundPool);
		myFrogController = new FrogMultiSoundController(context);
		myDuckController = new DuckMultiSoundController(context);
	}

	public void update() {
		// Each sub-controller keeps its own pending event and clip pool, so their chains run
		// separately from this one.
		myFrogController.update();
		myDuckController.update();

		UniversalSoundContext context = mySoundContext;
		float delayFactor = Float.NaN;
		// not in winter or naked
		if (!context.isWinterOrNaked()) {
			// by elevation
			if (!Double.isNaN(context.sunElevation) && context.sunElevation > 0) {
				// This uses the same elevation curve as the birds, scaled by 50, so pond calls are
				// fifty times sparser.
				delayFactor = 50f * NumberUtil.interpolate((float) context.sunElevation, 0, 8, 10, 1);
			}
		}
		// NaN never equals NaN, so while silent this block reruns each update and only removes a
		// still-pending event.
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
		// The gap is uniform between 0 and myDelayFactor seconds.
		long dt = (long)(myDelayFactor * 1000 * Math.random());
		
		String name = null;
		float r = (float)Math.random();
		// 30% goose, 30% heron, 40% crane.
		if (r < 0.3) {
			name = "goose-" + StringUtil.twoDigits(RandomUtil.randomInt(1, 3)) ;
		} else if (r < 0.6) {
			name = "heron-" + StringUtil.twoDigits(RandomUtil.randomInt(1, 3));
		} else if (r < 1) {
			name = "crane" ;
		}
		
		final String path = "yolib/" + name;
		
		myPendingEvent = new TimerEvent(dt) {
			@Override
			public void run(boolean canceled) {
				myPendingEvent = null;
				if (canceled) return;
				
				float pan = RandomUtil.randomInRange(-1, 1);
				// Volume is (0.01 to 0.06) × 4, which gives 0.04 to 0.24.
				float volume = (float) ((0.01 + 0.05 * Math.random()) * 4);
				
				SoundManager.Clip clip = myPool.loadClip(path);
				clip.balance = pan;
				clip.volume = volume;
				clip.play();

				scheduleSound();
			}
		};
		
		mySoundContext.timerQueue.addEvent(myPendingEvent);
	}
}
