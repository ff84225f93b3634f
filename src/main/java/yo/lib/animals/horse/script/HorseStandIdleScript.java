/*
 * Brings the horse to a stand: it stops any walk and, if asked, changes the head posture, then
 * marks the horse idle. With a delay set, a one-shot timer ends the idle and finishes the script;
 * without one it stays idle until it is finished from outside. Idle is cleared on every finish.
 */
package yo.lib.animals.horse.script;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.script.Script;
import rs.lib.script.SequenceScript;
import rs.lib.util.Timer;

import yo.lib.animals.horse.Horse;

public class HorseStandIdleScript extends HorseScript {

	private Timer myTimer;
	/**
	 * -1 means no timer; any other value goes straight to Timer in the same millisecond units that
	 * HorseGrazeScript uses.
	 */
	public long delay = -1;
	/**
	 * 0 keeps the current head posture; 4 lowers it and 3 raises it, as in HorseHeadScript.
	 */
	public int headDirection = 0;

	private Script.ScriptListener onSubScriptFinish = new Script.ScriptListener() {
		@Override
		public void onEvent (Script dispatcher) {
			startIdle();
		}
	};

	private EventListener tickIdle = new EventListener () {
		@Override
		public void onEvent(Event event) {
			// Clears idle before finishing; doFinish clears it again for the cancel path.
			getHorse().setIdle(false);
			finish();
		}
	};

	public HorseStandIdleScript(Horse horse) {
		super(horse);
	}

	@Override
	protected void doStart() {
		SequenceScript sequence = new SequenceScript();
		Horse horse = getHorse();
		if (horse.firstLeg != 0) {
			sequence.add(new HorseStopScript(horse));
		}

		if (headDirection != 0 && horse.headDown != (headDirection == 4)) {
			HorseHeadScript script = new HorseHeadScript(horse);
			script.direction = headDirection;
			sequence.add(script);
		}

		if (sequence.getSize() != 0) {
			runSubScript(sequence, onSubScriptFinish);
		} else {
			startIdle();
		}
	}

	private void startIdle () {
		getHorse().setIdle(true);
		if (delay != -1) {
			myTimer = new Timer(delay, 1);
			myTimer.tickDispatcher.addListener(tickIdle);
			validateTimer();
		}
	}

	@Override
	protected void doPlay (boolean b) {
		validateTimer();
	}

	private void validateTimer() {
		if (myTimer != null) {
			myTimer.setRunning(this.myIsPlay);
		}
	}

	@Override
	protected void doFinish() {
		// Runs on both normal finish and cancel, so the idle flag never outlives this script.
		getHorse().setIdle(false);
		if (myTimer != null) {
			myTimer.stop();
			myTimer.tickDispatcher.removeListener(tickIdle);
			myTimer = null;
		}
	}


}
