/*
 * Plays town clock chimes for the stage's moment. While the moment is live and playback is on, a
 * one-second timer checks the local minute and plays an hour, half-hour or quarter-hour chime when
 * it changes. Sounds come from the controller's own SoundManager pool, and hour chimes run as a
 * ChimesScript that calls back into startSound and getTicker. setPlay and moment changes both pass
 * through validateLiveMode, which starts or stops the timer.
 */
package yo.lib.sound.town;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.sound.SoundContext;
import rs.lib.sound.SoundManager;
import rs.lib.time.DateUtils;
import rs.lib.time.Moment;
import rs.lib.time.Ticker;
import rs.lib.util.Timer;

import yo.lib.stage.model.YoStageModel;

public class TownClockSoundController {
	
	private Moment myMoment;
	private Ticker myTicker;
	
	private ChimesScript myChimesScript;
	private Timer myLiveTimer;
	private SoundManager myPool;
	
	private EventListener onMomentChange = new EventListener () {
		
		@Override
		public void onEvent(Event e) {
			validateLiveMode();
		}
	};
	
	public float volumeFactor = 1;
	/**
	 * -1 means no minute has been seen yet, so the first check only records the current minute.
	 */
	private long myLastMinuteCount = -1;
	private boolean myIsPlay = false;
	
	public TownClockSoundController(SoundContext soundContext, YoStageModel stageModel) {
		myMoment = stageModel.moment;
		myTicker = stageModel.ticker;
		
		myMoment.changeSignal.add(onMomentChange);
		
		myLiveTimer  = new Timer(1000);		
		myPool = new SoundManager(soundContext);

		// myIsPlay is still false here, so this leaves the timer stopped until setPlay(true).
		validateLiveMode();
	}

	public void dispose() {
		if (myChimesScript != null) {
			myChimesScript.cancel();
			myChimesScript = null;
		}

		myPool.release();
		myPool = null;

		if (myLiveTimer.isRunning()) {
			myLiveTimer.tickDispatcher.remove(liveTick);
		}
		myLiveTimer = null;

		myMoment.changeSignal.remove(onMomentChange);
		myMoment = null;
	}

	
	private void validateLiveMode() {
		boolean live = myMoment.isLive() && myIsPlay;
		
		if (myLiveTimer.isRunning() != live) {
			myLiveTimer.setRunning(live);   
			
			if (live) {
				myLiveTimer.tickDispatcher.add(liveTick);
				// Reading the time at once sets the minute baseline without waiting for the first
				// tick.
				reflectLiveTime();
			} else {
				myLiveTimer.tickDispatcher.remove(liveTick);
			}
		}
	}
	
	private void reflectLiveTime() {
		long minuteCount = DateUtils.minutesSinceEpoch(myMoment.getEffectiveLocal());
		if (myLastMinuteCount != minuteCount) {
			//Chimes only sound when exactly one minute has passed since the last check
			if (myLastMinuteCount != -1) {
				// A jump of more than one minute plays nothing. For example, 14:59 to 15:00 gives
				// minute 0 and hour 15, while 14:10 to 15:00 stays silent.
				if (minuteCount - myLastMinuteCount == 1) {
					int minute = (int)(minuteCount % 60);
					int hour = (int)(minuteCount / 60.0f % 24);

					if (minute % 60 == 0) {
						playHour(hour);
					} else if (minute == 30) {
						playHalfHour();
					} else if (minute == 15 || minute == 45) {
						playQuaterHour();
					}
				}
			}
			
			myLastMinuteCount = minuteCount;
		}
	}

	private EventListener liveTick = new EventListener() {

		@Override
		public void onEvent(Event e) {
			reflectLiveTime();
		}

	};
	
	public void playHour(int hour) {
		if (myChimesScript != null) {
			myChimesScript.cancel();
		}
		myChimesScript = new ChimesScript(this);
		// Strikes follow a twelve-hour count: hours 0 and 12 give 12 strikes and hour 15 gives 3.
		// Hours 12 and 20 also play a 2000 ms melody first.
		int tmp = hour % 12;
		if (tmp == 0) tmp = 12;
		myChimesScript.strikeCount = tmp;
		myChimesScript.melodyName = null;
		if (hour == 12 || hour == 20) {
			myChimesScript.melodyName = "chimes_melody";
			myChimesScript.melodyMs = 2000;
		}
		
		myChimesScript.start();
		// Passes the current play state on to the new script.
		myChimesScript.setPlay(myIsPlay);
	}

	private void playHalfHour() {
	    startSound("chimes_half_hour");
	}
	
	private void playQuaterHour() {
	    startSound("chimes_quarter_hour");
	}

	public void playCuckoo() {
	    startSound("cuckoo_chime_1", 1);
	}

	public void setPlay(boolean value) {
		if (myIsPlay != value) {
			myIsPlay = value;
			
			validateLiveMode();
			
			myPool.setEnabled(value);
			
			if (myChimesScript != null) {
				myChimesScript.setPlay(myIsPlay);
			}
		}
	}

	public void startSound(String name) {
		startSound(name, 1);
	}
	
	public void startSound(String name, float volumeFactor) {
		SoundManager.Clip clip = myPool.loadClip("yolib/" + name);
		clip.loop = 0;
		clip.balance = 0;
		// The volume is half of the two factors multiplied together, clamped to 0..1; the valley
		// scene's 0.1 factor gives 0.05.
		clip.volume = Math.min(1, Math.max(0, 0.5f * volumeFactor * this.volumeFactor));
		clip.play();
	}

	public Ticker getTicker() {
		return myTicker;
	}
}
