/*
 * Raises or lowers the head by playing the HEAD_DOWN track forward to lower it or backward to
 * raise it. If a leg is still out, it first runs HorseStopScript. It finishes at once when the
 * head already has the requested posture. On a normal finish it records the new posture in
 * horse.headDown and signals a control point; a cancel leaves the posture as it was.
 */
package yo.lib.animals.horse.script;

import rs.lib.script.Script;
import rs.lib.script.SequenceScript;
import rs.lib.ui3.MovieClipPlayer;
import rs.lib.ui3.MovieClipScript;

import yo.lib.animals.horse.Horse;

public class HorseHeadScript extends HorseScript {

	/**
	 * 4 lowers the head, 3 raises it
	 */
	public int direction = 3;

	private MovieClipScript myTrackScript;

	private Script.ScriptListener onSubScriptFinish = new Script.ScriptListener() {
		@Override
		public void onEvent (Script dispatcher) {
			startTrack();
		}
	};

	private Script.ScriptListener onTrackScriptFinish = new Script.ScriptListener() {
		@Override
		public void onEvent (Script dispatcher) {
			// Ignores the track's finish callback once this script is no longer running, so finish
			// is not entered twice.
			if (myIsRunning) {
				finish();
			}
		}
	};

	public HorseHeadScript(Horse horse) {
		super(horse);
	}

	@Override
	protected void doStart() {
		Horse horse = getHorse();

		// Example: direction 4 while headDown is already true ends the script without playing
		// anything.
		if (horse.headDown == (direction == 4)) {
			finish();
			return;
		}

		SequenceScript sequence = new SequenceScript();
		if (horse.firstLeg != 0) {
			sequence.add(new HorseStopScript(horse));
		}
		if (sequence.getSize() != 0) {
			runSubScript(sequence, onSubScriptFinish);
		} else {
			startTrack();
		}
	}

	private void startTrack () {
		MovieClipPlayer player;
		Horse horse = getHorse();
		// Can happen when the horse is disposed while the preceding stop sub-script runs; the
		// message includes the horse's current script.
		if (horse.isDisposed()) {
			throw new RuntimeException("disposed, horse.script=" + horse.getScript());
		} else {
			player = getHorse().getTrackStack().getPlayer(Horse.HEAD_DOWN);
			// The same HEAD_DOWN clip serves both moves: forward for direction 4, reversed for any
			// other value.
			if (direction == 4) {
				player.setForward(true);
			} else {
				player.setForward(false);
			}
		}

		myTrackScript = new MovieClipScript(player);
		myTrackScript.setPlay(isPlay());
		myTrackScript.onFinishCallback = onTrackScriptFinish;
		myTrackScript.start();
	}

	@Override
	protected void doPlay (boolean p) {
		if (myTrackScript != null) {
			myTrackScript.setPlay(p);
		}
	}

	@Override
	protected void doFinish() {
		if (myTrackScript != null) {
			myTrackScript.cancel();
		}

		// On cancel, headDown is left untouched even if the clip played partway.
		if (!isCancelled()) {
			Horse horse = getHorse();
			horse.headDown = direction == 4;
			horse.controlPoint();
		}
	}
}
