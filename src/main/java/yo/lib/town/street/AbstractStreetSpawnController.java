/*
 * Spawns street actors on a timer driven by the stage ticker. start() creates a delay script and
 * subscribes to stage-model changes. If isSpawnTime() is true, it fills the street at once through
 * saturate() and arms the first random delay. Each finished delay spawns one animated actor and
 * re-arms itself. Moment changes start or cancel the delay when spawn time flips. Subclasses set
 * myDelayRange in their constructor and override saturate, spawn and isSpawnTime.
 */
package yo.lib.town.street;

import rs.lib.FloatRange;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ValueEvent;
import rs.lib.script.DelayScript;
import rs.lib.time.Ticker;
import rs.lib.util.RandomUtil;

import yo.lib.stage.model.YoStageModelDelta;

public class AbstractStreetSpawnController {
	protected StreetLife myHost;
	protected DelayScript myDelayScript;
	/**
	 * Delay bounds in milliseconds for scheduleSpawn; a subclass must assign this before start(),
	 * since scheduleSpawn reads it.
	 */
	protected FloatRange myDelayRange = null;

	public AbstractStreetSpawnController(StreetLife host) {
		myHost = host;
	}
	
	public void dispose() {
		if(myDelayScript != null) {
			myDelayScript.onFinishSignal.removeListener(onDelay);
			if(myDelayScript.isRunning()) {
				myDelayScript.cancel();
				myDelayScript = null;
			}
			myHost.getLandscape().getStageModel().onChange.removeListener(onStageModelChange);
		}
	}

	public void start() {
		
		Ticker ticker = myHost.getLandscape().getStageModel().ticker;
		myDelayScript = new DelayScript(1000);
		myDelayScript.setTicker(ticker);
		myDelayScript.onFinishSignal.addListener(onDelay);
		myDelayScript.setPlay(true);
		
		myHost.getLandscape().getStageModel().onChange.addListener(onStageModelChange);
		
		if(isSpawnTime()) {
			saturate();
			scheduleSpawn();
		}
	}
	
	protected void saturate() {
	}

	public void spawn(boolean animate) {
	}

	protected boolean isSpawnTime() {
		return true;
	}
	
	protected void scheduleSpawn() {
		if(myDelayScript.isRunning()) {
			myDelayScript.cancel();
		}
		// Picks a fresh random delay within the range on every reschedule; for bikes, 5000 to
		// 120000 ms.
		long delay = RandomUtil.randomLong(myDelayRange);
		myDelayScript.setDelay(delay);
		myDelayScript.start();
	}
	
	private EventListener onStageModelChange = new EventListener() {
		
		@Override
		public void onEvent(Event e) {
			YoStageModelDelta delta = (YoStageModelDelta)((ValueEvent)e).value;
			if(delta.momentModelDelta != null) {
				if(delta.momentModelDelta.moment) {
					boolean currentValue = isSpawnTime();
					// Whether the delay script is running stands for "spawning was active", so a
					// flip in isSpawnTime is detected by comparing the two.
					boolean oldValue = myDelayScript.isRunning();
					if(currentValue != oldValue) {
						if(currentValue) {
							scheduleSpawn();
						} else {
							myDelayScript.cancel();
						}
					}
				}
			}
		}
	};

	private final EventListener onDelay = new EventListener() {
		
		@Override
		public void onEvent(Event e) {
			// A cancelled script still signals finish; skipping it keeps a cancel from producing a
			// spawn.
			if(!myDelayScript.isCancelled()) {
				spawn(true);
				scheduleSpawn();
			}
		}
	};
}
