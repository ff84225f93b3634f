/*
 * Drives the town clock's hands from the stage model's moment and passes taps on the clock to the
 * landscape host. The constructor wires a moment change listener, a one-second timer, a sound
 * controller and hour and minute ClockHandle objects bound to the container's "hour_handle" and
 * "minute_handle" children. Live mode is on only while the moment is live and the clock is
 * playing. In live mode each timer tick, and each update call, hands the effective local time to
 * the handles, at most once per elapsed minute. dispose detaches the listeners, timer, handles and
 * sound controller.
 */
package yo.lib.town.clock;

import java.util.ArrayList;
import java.util.Date;

import rs.lib.RsSystem;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.MotionEventWrapper;
import rs.lib.time.Moment;
import rs.lib.time.Ticker;
import rs.lib.ui3.TapListener;
import rs.lib.util.Timer;

import yo.lib.sound.town.TownClockSoundController;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapeHostEvent;
import yo.lib.stage.model.YoStageModel;

public class Clock {
	private TapListener myTapListener;
	private ArrayList<ClockHandle> myHandles = new ArrayList<ClockHandle>();
	private DisplayObjectContainer myContainer;
	private Moment myMoment;
	private Ticker myTicker;
	private Timer myLiveTimer;
	private boolean myIsPlay = false;
	private boolean myIsLiveMode = false;
	private long myLastLiveMinuteCount;
	private TownClockSoundController mySoundController;
	private Landscape myLandscape;
	
	public Clock(Landscape landscape, DisplayObjectContainer container) {
		myTapListener = new TapListener();
		myLandscape = landscape;
		YoStageModel stageModel = myLandscape.getStageModel();
		myTicker = stageModel.ticker;
		// The moment must be assigned before the handles are built below, because each ClockHandle
		// reads it through getMoment in its own constructor.
		myMoment = stageModel.moment;
		myContainer = container;
		
		// Fires every 1000 ms, but it runs and has onLiveSecond attached only while live mode is
		// on.
		myLiveTimer = new Timer(1000);
		myMoment.changeSignal.add(onMomentChange);
		
		mySoundController = new TownClockSoundController(stageModel.soundManager, stageModel);

		myHandles.add(new ClockHandle(this, ClockHandle.TYPE_HOUR, myContainer.getChildByName("hour_handle")));
		myHandles.add(new ClockHandle(this, ClockHandle.TYPE_MINUTE, myContainer.getChildByName("minute_handle")));
		if (RsSystem.isDebug) {
		}
		
		myContainer.setInteractive(true);
		myTapListener.add(myContainer, onTap);
		
		// Sets the initial live state; myIsPlay is still false at this point, so live mode stays
		// off until setPlay(true).
		validateLiveMode();
	}
	
	public void dispose () {
		myTapListener.remove();
		myMoment.changeSignal.remove(onMomentChange);
		
		int n = myHandles.size();
		for (int i = 0; i < n; i++) {
			myHandles.get(i).dispose();
		}
		myHandles = null;
		
		// onLiveSecond is attached only in live mode, so it only needs detaching then.
		if (myIsLiveMode) {
			myLiveTimer.tickDispatcher.remove(onLiveSecond);
			myLiveTimer.stop();
		}
		myLiveTimer = null;
		
		mySoundController.dispose();
		mySoundController = null;
	}
	
	public void update () {
		if (myIsLiveMode) {
			reflectLiveTime(getMoment().getEffectiveLocal());
		}
	}
	
	private void validateLiveMode() {
		// The early return stops the listener from being added twice when nothing changed.
		boolean isLiveMode = myMoment.isLive() && myIsPlay;
		if (myIsLiveMode == isLiveMode) return;
		myIsLiveMode = isLiveMode;
		myLiveTimer.setRunning(isLiveMode);
		if (isLiveMode) {
			myLiveTimer.tickDispatcher.add(onLiveSecond);
			reflectLiveTime(getMoment().getEffectiveLocal());
		}
		else {
			myLiveTimer.tickDispatcher.remove(onLiveSecond);
		}
	}
	
	private void reflectLiveTime(Date liveDate) {
		// Counts whole minutes since the epoch: getTime 150000 gives 2.5, truncated to 2. Handles
		// are only notified again when this count changes, so further ticks within the same minute
		// do nothing.
		long liveMinuteCount = (long)(liveDate.getTime() / 60000D);
		if (myLastLiveMinuteCount == liveMinuteCount) return;
			myLastLiveMinuteCount = liveMinuteCount;
			
		int n = myHandles.size();
		for (int i = 0; i < n; i++) {
			myHandles.get(i).liveSecond(liveDate);
		}
	} 
	
	private EventListener onMomentChange = new EventListener() {
		
		@Override
		public void onEvent(Event e) {
			validateLiveMode();
		}
	};
	
	private EventListener onLiveSecond = new EventListener() {
		
		@Override
		public void onEvent(Event e) {
			Date liveDate = getMoment().getEffectiveLocal();
			reflectLiveTime(liveDate);
		}
	};
	
	private TapListener.Handler onTap = new TapListener.Handler() {
		
		@Override
		public void handle(MotionEventWrapper e) {
			YoStageModel m = myLandscape.getStageModel() ;
			// When appRole equals 4 the tap is ignored; otherwise the host is asked to open the
			// alarm clock.
			if (m.appRole == 4) return;
			myLandscape.dispatchHostEvent(new LandscapeHostEvent("openAlarmClock"));
		}
		
	};
	
	public void setPlay (boolean value) {
		if (myIsPlay == value) return;
		// myIsPlay is set before validateLiveMode so that it sees the new value.
		mySoundController.setPlay(value);
		myIsPlay = value;
		validateLiveMode();
	}
	
	public Moment getMoment () {
		return myMoment;
	}
	
	public Ticker getTicker() {
		return myTicker;
	}
	
	public TownClockSoundController getSoundController () {
		return mySoundController;
	}

}
