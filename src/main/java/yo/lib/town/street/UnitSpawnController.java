/*
 * Paces unit spawning with one reusable DelayScript on the given ticker. While the unit count is
 * below the expected count a random delay runs, and when it finishes without being cancelled,
 * onSpawn is dispatched. Changing either count restarts the delay at once, while a new average
 * life waits for the next schedule() or count change.
 */
package yo.lib.town.street;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.script.DelayScript;
import rs.lib.script.ScriptFinishEvent;
import rs.lib.time.Ticker;
import rs.lib.util.RandomUtil;

public class UnitSpawnController {
	
	private Ticker myTicker;
	private DelayScript myDelayScript;
	private int myExpectedUnitCount = 0;
	private int myUnitCount = 0;
	private float myAverageUnitLife = 1000f;
	private boolean myIsInvalid = false;
	public long fixedDelay = -1;
	public Signal onSpawn = new Signal();
	
	/**
	 * A cancelled delay never dispatches onSpawn, so cancel() and the restarts in validate() do
	 * not spawn.
	 */
	private EventListener onDelay = new EventListener() {
		@Override
		public void onEvent(Event event) {
			DelayScript script = (DelayScript) ((ScriptFinishEvent) event).script;
			if (!script.isCancelled()) onSpawn.dispatch(null);
		}
	};

	public UnitSpawnController(Ticker ticker) {
		myTicker = ticker;
	}
	
	/**
	 * After dispose the script is dropped, and a later validate creates a fresh one.
	 */
	public void dispose() {
		if (myDelayScript != null) {
			if (myDelayScript.isRunning()) myDelayScript.cancel();
			myDelayScript = null;
		}
	}
	
	public void setUnitCount(int value) {
		if (myUnitCount != value) {
			myUnitCount = value;
			myIsInvalid = true;
			validate();
		}
	}
	
	public void setExpectedUnitCount(int value) {
		if (myExpectedUnitCount != value) {
			myExpectedUnitCount = value;
			myIsInvalid = true;
			validate();
		}
	}
	
	public void setAverageUnitLife(float value) {
		if (myAverageUnitLife != value) {
			myAverageUnitLife = value;
			myIsInvalid = true;
		}
	}
	
	public void cancel() {
		if (myDelayScript != null && myDelayScript.isRunning())
			myDelayScript.cancel();
	}
	
	public void schedule() {
		validate();
	}
	
	private void validate() {
		// A delay already running on current settings is left alone, so repeated schedule() calls
		// do not reset it.
		if (!myIsInvalid && myDelayScript != null && myDelayScript.isRunning()) return;
		myIsInvalid = false;
		if (myDelayScript == null) {
			myDelayScript = new DelayScript(1000);
			myDelayScript.setTicker(myTicker);
			myDelayScript.onFinishSignal.add(onDelay);
		}
		if (myDelayScript.isRunning()) myDelayScript.cancel();
		boolean needSpawn = myUnitCount < myExpectedUnitCount;
		myDelayScript.setPlay(needSpawn);
		if (needSpawn) {
			// The delay is uniform between half and one and a half times the average gap: with a
			// life of 1000 and 4 expected units, the gap is 250 and the delay falls between 125
			// and 375. fixedDelay replaces it when it is not -1.
			float averageDelay = myAverageUnitLife / myExpectedUnitCount;
			long delay = (long) RandomUtil.randomInRange(averageDelay * 0.5f, averageDelay * (0.5f + 1f));
			if (fixedDelay != -1) delay = fixedDelay;
			myDelayScript.setDelay(delay);
			myDelayScript.start();
		}
	}


}
