/*
 * Plays random lightning while the weather has a thunderstorm and play is enabled. validatePlay
 * compares the desired state with the timer: starting creates a sound pool when the stage has a
 * sound context and fires a burst at once, while stopping releases the pool and disposes all
 * bolts. Each burst creates one to three Thunderbolts and re-arms the timer with a random pause,
 * and the timer tick starts the next burst. Bolt callbacks keep myPower at the largest power among
 * flashing bolts and call the stage model's onThunderChange when it changes. The light model reads
 * the flash through isFlash and findFlashCoverAlpha.
 */
package yo.lib.stage.model;

import java.util.ArrayList;

import rs.lib.Log2;
import rs.lib.Range;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.event.ValueEvent;
import rs.lib.sound.SoundContext;
import rs.lib.sound.SoundManager;
import rs.lib.util.NumberUtil;
import rs.lib.util.RandomUtil;
import rs.lib.util.StringUtil;
import rs.lib.util.Timer;

import yo.lib.stage.model.thunder.Thunderbolt;
import yo.lib.stage.model.thunder.ThunderboltEvent;

public final class ThunderModel {

	private SoundManager mySoundPool;
	
	/**
	 * A range of delay (in ms) between consequent lightnings
	 */
	private Range myThunderDelayRange;
	
	/**
	 * Number of bolts in each lightning generated.
	 */
	private Range myNBoltsRange;
	
	/**
	 * The range of bolt start (in ms) from the beginning of the thunder
	 */
	private Range myBoltStartRange;
	
	/**
	 * The range of a lifetime of single bolt (in ms).
	 */
	private Range myBoltLifetimeRange;
	
	/**
	 * Range for a brightness of a bolt
	 */
	private Range myPowerRange;
	
	/**
	 * Current thunderstorm play state
	 */
	private boolean myIsPlay;

	/**
	 * Its delay is reset to a random pause before each start, so the 1000 given in the constructor
	 * is not the spacing between bursts.
	 */
	private Timer myTimer;
	
	private EventListener onTick = new EventListener() {

		@Override
		public void onEvent(Event e) {
			startThunder();
		}
	};

	private YoStageModel myModel;

    public Signal onStart;
	public Signal onFlashStart;
	public Signal onFlashEnd;
    public Signal onFinish;

	/**
	 * Current array of bolts that are elapsing currently
	 */
	private ArrayList<Thunderbolt> myBolts;

    /**
     * Max power of visible bolts
     */
    private float myPower;
	
	public ThunderModel(YoStageModel model) {
		// Times from these ranges are multiplied by Log2.timeScale when used.
		myThunderDelayRange = new Range(5000, 15000);
		myNBoltsRange = new Range(1, 3);
		myBoltStartRange = new Range(200, 700);
		myBoltLifetimeRange = new Range(100, 300);
		myPowerRange = new Range(0.4f, 1);
		// Play is on by default, so the weather alone decides until setPlay(false) is called.
		myIsPlay = true;
		myPower = 0;
		myModel = model;
		myTimer = new Timer(1000, 0);
		myTimer.tickDispatcher.add(onTick);
		myBolts = new ArrayList<Thunderbolt>();
		
		onStart = new Signal();
        onFlashStart = new Signal();
        onFlashEnd = new Signal();
        onFinish = new Signal();
	}
	
	public void dispose() {
		stopThunder();
		myTimer.tickDispatcher.remove(onTick);
	}

	
	
	void onMomentModelChange(ValueEvent ve) {
		validatePlay();
	}

	
	public void setPlay(boolean play) {
		if(myIsPlay != play) {
			myIsPlay = play;
			validatePlay();
		}
	}
	
	private void validatePlay() {
		boolean have = myModel.momentModel.weather.sky.thunderstorm.have();
		
		boolean play = myIsPlay && have;
		
		// Acts only on a change, using the running timer as the record of whether thunder is
		// playing.
		if(myTimer.isRunning() != play) {
			if(play) {
				SoundContext soundManager = myModel.soundManager;
				if(soundManager != null) {
					if(mySoundPool != null) {
						Log2.error("ThunderModel, mySoundPool is not null");
					}
					mySoundPool = new SoundManager(soundManager);
				}
				startThunder();
			}
			else {
				if(mySoundPool != null) {
					mySoundPool.release();
					mySoundPool = null;
				}
				stopThunder();
			}
		}
	}
	
	/**
	 * Starts the boltning
	 */
	private void startThunder() {
		
		// Returning here also skips igniteThunderTimer, so no later burst is scheduled.
		if(Log2.suppressThunder) return;
		
		// Rounds a value drawn from 1..3, giving 1, 2 or 3 bolts.
		int nBolts = Math.round(RandomUtil.randomInRange(myNBoltsRange));
		float balanceCenter = RandomUtil.randomFloat(-1, 1);

		for(int i = 0; i < nBolts; i++) {
			
			long start = (long)Math.floor(RandomUtil.randomInRange(myBoltStartRange)*Log2.timeScale);
			float power = RandomUtil.randomInRange(myPowerRange);
			long lifetime = (long)Math.floor(RandomUtil.randomInRange(myBoltLifetimeRange)*Log2.timeScale);
			
            float strength = RandomUtil.randomFloat(1, 5);
            // A strength of 1 to 5 maps to a sound delay of 50 to 200 ms and a volume of 1 down to 0.1,
            // so later thunder is quieter.
            long soundDelay = (long)NumberUtil.interpolate(strength, 1, 5, 50, 200);
            float volume = NumberUtil.interpolate(strength, 1, 5, 1, 0.1f);

			Thunderbolt bolt = new Thunderbolt(power, start, lifetime, soundDelay);
			float pan = RandomUtil.randomFloat(-0.4f, 0.4f);
			// Each bolt's pan spreads up to 0.4 around the burst's shared center and is then
			// clamped; a center of 0.9 with an offset of 0.3 gives 1.2, which is clamped to 1.
			pan += balanceCenter;
			pan = Math.min(1, Math.max(-1, pan));
			
			bolt.pan = pan;
			
			// Only the first bolt carries a sound clip, panned to the burst center and played at
			// that bolt's volume.
			if(mySoundPool != null && i == 0) {
				String clipName = "yolib/thunder-"+StringUtil.twoDigits(RandomUtil.randomInt(1, 5));
				SoundManager.Clip clip = mySoundPool.loadClip(clipName);
				clip.balance = balanceCenter;
				clip.volume = volume;
				
				bolt.sound = clip;
			}
			
			bolt.onFlashStart = onThunderboltFlashStart;
			bolt.onFlashEnd = onThunderboltFlashEnd;
			bolt.onFinish = onThunderboltFinish;
			
			// The bolt is listed before onStart listeners see it and before it starts, so the
			// finish callback can find and remove it.
			myBolts.add(bolt);
			
			ThunderboltEvent e = new ThunderboltEvent("boltStart", bolt);
			onStart.dispatch(e);
			
			bolt.start();
		}
		
		// Arming the next burst here makes each timer tick, via onTick, chain the following burst.
		igniteThunderTimer();
	}
	
	private Thunderbolt.Callback onThunderboltFlashStart = new Thunderbolt.Callback() {
		
		@Override
		public void run(Thunderbolt bolt) {
			updateThunderboltPower();
			ThunderboltEvent e = new ThunderboltEvent("boltFlashStart", bolt);
            onFlashStart.dispatch(e);
		}
	};
	
	private Thunderbolt.Callback onThunderboltFlashEnd = new Thunderbolt.Callback() {
		
		@Override
		public void run(Thunderbolt bolt) {
			updateThunderboltPower();
			ThunderboltEvent e = new ThunderboltEvent("boltFlashEnd", bolt);
            onFlashEnd.dispatch(e);
		}
	};
	
	private Thunderbolt.Callback onThunderboltFinish = new Thunderbolt.Callback() {
		
		@Override
		public void run(Thunderbolt bolt) {
            int i = myBolts.indexOf(bolt);
            // An unknown bolt is only logged; power is not recomputed and onFinish is not
            // dispatched.
            if(i == -1) {
                Log2.error("ThunderModel.onThunderboltFinish(), bolt not found, bolt.uin="+bolt.getUin());
            }
            else {
                myBolts.remove(i);
                updateThunderboltPower();
                ThunderboltEvent e = new ThunderboltEvent("boltFinish", bolt);
                onFinish.dispatch(e);
            }
		}
	};
	
	private void stopThunder() {
		
		int n = myBolts.size();
		// Bolts are disposed from a copy, so any change to myBolts made during disposal cannot
		// disturb the loop.
		ArrayList<Thunderbolt> oldBolts = new ArrayList<Thunderbolt>(n);
		for(int i = 0; i < n; i++) {
			oldBolts.add(myBolts.get(i));
		}
		
		for(int i = 0; i < oldBolts.size(); i++) {
			oldBolts.get(i).dispose();
		}
		myBolts = new ArrayList<Thunderbolt>();
		myTimer.stop();
		
		// With the list emptied, power drops to 0, which notifies the stage model if a flash was
		// showing.
		updateThunderboltPower();
	}

	private void igniteThunderTimer() {
		
		long pause = (long)Math.floor(RandomUtil.randomInRange(myThunderDelayRange)*Log2.timeScale);
		myTimer.setDelay(pause);
		myTimer.start();
	}

	
	private void updateThunderboltPower() {
		float power = computeThunderboltPower();
		if(myPower != power) {
			myPower = power;
			
			myModel.onThunderChange();
		}
	}
	
	private float computeThunderboltPower() {
        // Takes the largest power among bolts currently flashing, or 0 when none flash; since
        // powers are drawn from 0.4..1, isFlash is true whenever any bolt flashes.
        float power = 0;
        for(int i = 0; i < myBolts.size(); i++) {
            Thunderbolt bolt = myBolts.get(i);
            if(bolt.isFlash()) {
                if(bolt.getPower() > power) {
                    power = bolt.getPower();
                }
            }
        }
        return power;
	}
	
	public boolean isFlash() {
		return myPower > 0;
	}

    public float findFlashCoverAlpha() {
        float alpha = 0.5f*getPower();
        // Strong bolts get a bonus: power 0.6 gives 0.3, while power 1 gives 0.5 + 0.2 = 0.7.
        if(getPower() > 0.8f) {
            alpha += 0.2f;

            if(alpha > 1) {
                alpha = 1;
            }
        }
        return alpha;
    }


    public ArrayList<Thunderbolt> getBolts() {
		// Returns the live list, which stopThunder replaces with a new one.
		return myBolts;
	}
    
    public float getPower() {
    	return myPower;
    }
	
}
