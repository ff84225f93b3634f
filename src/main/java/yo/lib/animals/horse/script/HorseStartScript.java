/*
 * Starts a walk by playing a left-leg start track while a 33 ms timer nudges the horse's X in the
 * direction it faces. On a normal finish it records the leading leg in horse.firstLeg and signals
 * a control point. When a leg is already out, it finishes at once without playing anything.
 */
package yo.lib.animals.horse.script;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.script.Script;
import rs.lib.ui3.MovieClipPlayer;
import rs.lib.ui3.MovieClipScript;
import rs.lib.util.Timer;

import yo.lib.animals.horse.Horse;

public class HorseStartScript extends HorseScript {

	private float myDx = 1;
	/**
	 * Set only here, so the start always leads with the left leg and picks the LEFT tracks.
	 */
	private int myFirstLeg = 1;

	private Timer myTimer;
	private MovieClipScript myTrackScript;

	private EventListener tick = new EventListener() {
		@Override
		public void onEvent(Event event) {
			Horse horse = getHorse();
			horse.setX(horse.getX()+myDx);
		}
	};

	private Script.ScriptListener onTrackScriptFinish = new Script.ScriptListener() {
		@Override
		public void onEvent (Script dispatcher) {
			if (myIsRunning) {
				finish();
			}
		}
	};

	public HorseStartScript(Horse horse) {
		super(horse);
	}

	@Override
	protected void doStart () {
		// Even this immediate finish runs doFinish, which writes firstLeg = 1 and calls
		// controlPoint.
		if (getHorse().firstLeg != 0) {
			finish();
		} else {
			float dx = 10;
			// Direction 1 moves the horse toward negative X.
			if (getHorse().getDirection() == 1) {
				dx = -dx;
			}
			dx = dx * getHorse().bodyScale;

			String trackName = null;
			if (getHorse().headDown) {
				trackName = myFirstLeg == 1 ? Horse.START_WALK_HEAD_DOWN_LEFT : Horse.START_WALK_HEAD_DOWN_RIGHT;
			} else {
				trackName = myFirstLeg == 1 ? Horse.START_WALK_LEFT : Horse.START_WALK_RIGHT;
			}

			MovieClipPlayer player = getHorse().getTrackStack().getPlayer(trackName);

			myTrackScript = new MovieClipScript(player);
			myTrackScript.onFinishCallback = onTrackScriptFinish;
			myTrackScript.setPlay(isPlay());
			myTrackScript.start();

			myTimer = new Timer(33);
			// Spreads the total shift over ticks: with bodyScale 1, a delay of 33 and speedScale
			// 1, dx = 10 / 33 ≈ 0.30 px per tick.
			myDx = dx/myTimer.getDelay()/ Log2.speedScale;
			myTimer.tickDispatcher.addListener(tick);
			validateTimer();
		}

	}

	@Override
	protected void doPlay (boolean b) {
		// The track and the timer are created together, so this check also keeps validateTimer
		// from touching a null timer.
		if (myTrackScript != null) {
			myTrackScript.setPlay(b);
			validateTimer();
		}
	}

	private void validateTimer () {
		myTimer.setRunning(myIsPlay);
	}

	@Override
	protected void doFinish () {
		if (myTimer != null) {
			myTimer.stop();
			myTimer.tickDispatcher.removeListener(tick);
			myTimer = null;
		}
		if (myTrackScript != null) {
			myTrackScript.cancel();
		}
		// firstLeg is recorded only when the start completed normally.
		if (!isCancelled()) {
			getHorse().firstLeg = myFirstLeg;
			getHorse().controlPoint();
		}

	}
}
