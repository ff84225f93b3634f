/*
 * Makes the horse fly: a 33 ms timer integrates a reduced gravity into vertical speed and moves
 * the horse's Y until it passes the ground line. Before flight, doStart stops any walk and sets
 * the head to the requested posture through a sequence of sub-scripts. wingsFlap pushes the speed
 * upward and asks the legs to run. Switches between running and standing are queued as flags and
 * applied at the horse's control points, so a leg animation is not cut mid-stride.
 */
package yo.lib.animals.horse.script;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.script.Script;
import rs.lib.script.SequenceScript;
import rs.lib.ui3.MovieClipScript;
import rs.lib.util.Timer;

import yo.lib.animals.horse.Horse;

public class HorseFlyScript extends HorseScript {

	/**
	 * Applied at one tenth of its value in the tick, so the fall is slower than true gravity.
	 */
	private static final float GRAVITY_A = 9.8f;

	private Script.ScriptListener onSubScriptFinish = new Script.ScriptListener() {
		public void onEvent (Script dispatcher) {
			fly();
		}
	};

	private EventListener onControlPoint = new EventListener() {
		public void onEvent (Event event) {
			controlPoint();
		}
	};

	private EventListener tick = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// Example: with dt 0.033 s, ddy is 9.8 × 0.033 × 0.1 ≈ 0.032. The speed then goes from
			// -2 to about -1.968, and dy = -1.968 × 0.033 × 20 ≈ -1.3 px, which moves the horse up
			// because negative Y is the rising direction.
			long p = System.currentTimeMillis();
			float dt = (p - myLastTimer)/1000f;
			myLastTimer = p;
			float ddy = (GRAVITY_A+0) * dt*0.1f;
			myYSpeed = myYSpeed + ddy;
			float dy = myYSpeed * dt * Horse.PIXELS_PER_METER;
			Horse horse = getHorse();
			horse.setY(horse.getY() + dy);

			// Once the horse starts sinking while it runs, the legs are asked to stop at the next
			// control point.
			if (dy > 0 && myRun) {
				myStopRequest = true;
			}
			// Clamps the horse onto the ground line and ends the flight.
			if (getHorse().getY() > myGroundY) {
				getHorse().setY(myGroundY);
				finish();
			}

		}
	};

	private long myLastTimer;

	/**
	 * 0 leaves the head as it is; otherwise it uses the HorseHeadScript codes, where 4 lowers the
	 * head and 3 raises it.
	 */
	public int headDirection = 0;

	/**
	 * Starts negative, so flight begins with a rise before gravity turns it into a fall.
	 */
	private float myYSpeed = -2f;
	/**
	 * Flight ends once the horse's Y exceeds this value.
	 */
	private float myGroundY = 0;
	private boolean myStopRequest = false;
	private boolean myRunRequest = false;
	private boolean myFly = false;
	private boolean myRun = false;

	private Timer myTimer = new Timer(33);

	private Script.ScriptListener onStopTrackFinish = new Script.ScriptListener() {
		@Override
		public void onEvent (Script script) {
			// firstLeg is reset only when the stop track played through; a cancelled stop leaves
			// the leg state as it was.
			if (script.isComplete()) {
				getHorse().firstLeg = 0;
			}
		}
	};



	public HorseFlyScript(Horse horse) {
		super(horse);

	}

	@Override
	protected void doStart() {

		SequenceScript sequence = new SequenceScript();
		if (getHorse().firstLeg != 0) {
			sequence.add(new HorseStopScript(getHorse()));
		}

		// The head script is queued only when a direction is given and it differs from the current
		// posture.
		if (headDirection != 0 && getHorse().headDown != (headDirection == 4)) {
			HorseHeadScript script = new HorseHeadScript(getHorse());
			script.direction = headDirection;
			sequence.add(script);
		}

		if (sequence.getSize() != 0) {
			runSubScript(sequence, onSubScriptFinish);
		} else {
			fly();
		}

	}

	private void fly() {
		myTimer.tickDispatcher.addListener(tick);
		validateTimer();
		// Resets the clock so the first dt does not include the time spent in the preparatory
		// sub-scripts.
		myLastTimer = System.currentTimeMillis();
		getHorse().onControlPoint.addListener(onControlPoint);
		myFly = true;
		run();
	}

	@Override
	protected void doFinish() {
		getHorse().onControlPoint.removeListener(onControlPoint);
		myTimer.tickDispatcher.removeListener(tick);
		myTimer.stop();
		myTimer = null;
	}


	@Override
	protected void doPlay(boolean value) {
		if (value) {
			// On resume the clock restarts, so paused time does not become one large dt jump.
			myLastTimer = System.currentTimeMillis();
		}
		validateTimer();
	}

	/**
	 * A pending stop is applied before a pending run.
	 */
	private void controlPoint() {
		if (myStopRequest) {
			myStopRequest = false;
			stop();
		}
		if (myRunRequest) {
			myRunRequest = false;
			run();
		}
	}

	private void validateTimer() {
		myTimer.setRunning(myIsPlay);
	}

	public void setGroundY(float y) {
		myGroundY = y;
	}

	/**
	 * Works only during flight. It sets the speed to -5, an upward kick. If the legs are not
	 * running, it queues a run, applied at once when the actor is idle because no walk step is
	 * under way to reach a control point.
	 */
	public void wingsFlap() {
		if (myFly) {
			myYSpeed = -5;
			if (!myRun) {
				myRunRequest = true;
				if (myActor.isIdle()) {
					controlPoint();
				}
			}
		}
	}


	private void run() {
		if (!myRun) {
			SequenceScript sequence = new SequenceScript();
			sequence.add(new HorseStartScript(getHorse()));
			HorseStepScript step = new HorseStepScript(getHorse());
			step.setFps(100);
			step.setStepCount(-1);
			sequence.add(step);
			// Marked as running before the sequence starts, so repeated calls do not stack start
			// sequences.
			myRun = true;
			runSubScript(sequence);
		}
	}

	private void stop() {
		if (myRun) {
			SequenceScript sequence = new SequenceScript();
			MovieClipScript script = getHorse().createStopTrackScript();
			script.onFinishCallback = onStopTrackFinish;
			sequence.add(script);
			// After the stop track, the horse stands idle; with its default delay of -1 that idle
			// has no timer to end it.
			sequence.add(new HorseStandIdleScript(getHorse()));
			myRun = false;
			runSubScript(sequence);
		}
	}
}
