/*
 * Makes the horse graze: it first lowers the head and starts a step if needed, then repeats a left
 * or right graze track matching the leading leg. An optional life timer only raises a flag; the
 * script finishes at the next end of the clip, so a graze cycle is never cut off. Each other clip
 * end signals a control point on the horse instead.
 */
package yo.lib.animals.horse.script;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.script.Script;
import rs.lib.script.SequenceScript;
import rs.lib.ui3.MovieClipPlayer;
import rs.lib.ui3.MovieClipScript;
import rs.lib.util.Timer;

import yo.lib.animals.horse.Horse;

public class HorseGrazeScript extends HorseScript {

	private Timer myTimer;

	/**
	 * -1 means no timer, so the graze repeats until this script is finished from outside.
	 */
	private long myLifeDelaySec = -1;
	private boolean myIsLifeOver = false;

	private MovieClipScript myTrackScript;

	private Script.ScriptListener onSubScriptFinish = new Script.ScriptListener() {
		@Override
		public void onEvent (Script dispatcher) {
			startTrack();
		}
	};

	private MovieClipPlayer.FrameListener handleClipEnd = new MovieClipPlayer.FrameListener() {
		@Override
		public void onEvent (MovieClipPlayer player) {
			if (myIsLifeOver) {
				finish();
			} else {
				getHorse().controlPoint();
			}
		}
	};

	private EventListener tick = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// Only marks the life as over; handleClipEnd does the finishing at the end of the
			// current clip.
			myIsLifeOver = true;
		}
	};

	public HorseGrazeScript(Horse horse) {
		super(horse);
	}

	@Override
	protected void doStart () {
		SequenceScript sequence = new SequenceScript();
		Horse horse = getHorse();

		// Head up: lower it, then start a step. Head down but no leg out: only start a step. Head
		// down and a leg already out: go straight to the track.
		if (!horse.headDown) {
			HorseHeadScript script = new HorseHeadScript(horse);
			// lower the head
			script.direction = 4;
			sequence.add(script);
			sequence.add(new HorseStartScript(horse));
		} else if (horse.firstLeg == 0) {
			sequence.add(new HorseStartScript(horse));
		}

		if (sequence.getSize() != 0) {
			runSubScript(sequence, onSubScriptFinish);
		} else {
			startTrack();
		}
	}

	private void startTrack () {
		// firstLeg 1, as set by HorseStartScript, picks GRAZE_LEFT; any other value picks
		// GRAZE_RIGHT.
		String trackName = getHorse().firstLeg == 1 ? Horse.GRAZE_LEFT : Horse.GRAZE_RIGHT;
		MovieClipPlayer player = getHorse().getTrackStack().getPlayer(trackName);
		myTrackScript = new MovieClipScript(player);
		myTrackScript.setRepeatLimit(-1);
		myTrackScript.listener = handleClipEnd;
		myTrackScript.setPlay(isPlay());
		myTrackScript.start();
		if (myLifeDelaySec != -1) {
			// Seconds are turned into milliseconds here, for example 3 s becomes 3000.
			myTimer = new Timer(myLifeDelaySec * 1000, 1);
			myTimer.tickDispatcher.addListener(tick);
			validateTimer();
		}
	}

	@Override
	protected void doPlay (boolean b) {
		// Before startTrack runs there is neither a track nor a timer, so play changes are ignored
		// until then.
		if (myTrackScript != null) {
			myTrackScript.setPlay(b);
			validateTimer();
		}
	}

	private void validateTimer () {
		if (myTimer != null) {
			myTimer.setRunning(this.myIsPlay);
		}
	}

	public void setLifeDelaySec (long value) {
		myLifeDelaySec = value;
	}

	@Override
	protected void doFinish () {
		if (myTimer != null) {
			myTimer.stop();
			myTimer.tickDispatcher.removeListener(tick);
			myTimer = null;
		}
		if (myTrackScript != null) {
			// The listener is cleared first so that handleClipEnd cannot call finish or
			// controlPoint after this point.
			myTrackScript.listener = null;
			myTrackScript.cancel();
			myTrackScript = null;
		}
	}
}
