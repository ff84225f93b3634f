/*
 * Walks the horse by first running any turn or start sub-scripts, then a HorseStepScript for the
 * leg animation, while a 33 ms timer moves x by myDx each tick. The walk finishes when the step
 * script finishes, or at the end of any step once x has passed the target. direction, the target
 * and the step count must be set before start. The timer is created in doStart but runs only after
 * startTrack, in step with play state.
 */
package yo.lib.animals.horse.script;

import rs.lib.Log2;
import rs.lib.event.EventListener;
import rs.lib.event.Event;
import rs.lib.script.Script;
import rs.lib.script.SequenceScript;
import rs.lib.ui3.MovieClipPlayer;
import rs.lib.util.Timer;

import yo.lib.animals.horse.Horse;

public class HorseWalkScript extends HorseScript {
    private Timer myTimer;
    /**
     * 0 means any facing is accepted.
     */
    public int direction = 0;
    private Script.ScriptListener onSubScriptFinish = new Script.ScriptListener() {
        public void onEvent (Script script) {
            startTrack();
        }
    };
    private float myDx = 1;
    /**
     * NaN means there is no target and the walk is limited only by the step count.
     */
    private float myTargetX = Float.NaN;
    private Script.ScriptListener handleStep = new Script.ScriptListener() {
        @Override
        public void onEvent (Script script) {
            checkTargetX();
        }
    };
    private EventListener tick = new EventListener() {
        public void onEvent (Event e) {
            Horse horse = getHorse();
            if (horse.isDisposed()) {
                Log2.warning("disposed, horse.script=" + horse.getScript() + ", myTimer=" + myTimer);
                return;
            }
            // Only role 1 checks frames, and only its head-down walk skips any.
            if (horse.getRole() == 1) {
                MovieClipPlayer track = myTrackScript.getTrack();
                int i = track.getClip().getCurrentFrame();
                boolean skipFrame = false;
                // The head-down walk does not advance on these frames
                if (horse.headDown) {
                    if (i < 15 || (i >= 40 && i <= 62) || i >= 90) skipFrame = true;
                }
                if (skipFrame) return;
            }
            horse.setX(horse.getX() + myDx);
        }
    };
    private Script.ScriptListener onTrackScriptFinish = new Script.ScriptListener() {
        @Override
        public void onEvent (Script script) {
            if (myIsRunning) finish();
        }
    };
    private HorseStepScript myTrackScript;

    public HorseWalkScript (Horse horse) {
        super(horse);
        // Created once, so setStepCount can forward the count before the start.
        myTrackScript = new HorseStepScript(getHorse());
    }

    protected void doStart () {
        Horse horse = getHorse();
        if (horse.isDisposed()) {
            Log2.warning("disposed, horse.script=" + horse.getScript() + ", myTimer=" + myTimer);
            return;
        }
        myTimer = new Timer(33);
        myTimer.tickDispatcher.add(tick);
        SequenceScript script = new SequenceScript();
        boolean needTurn = false;
        if (direction != 0 && horse.getDirection() != direction) needTurn = true;
        if (!Float.isNaN(myTargetX)) {
            // Direction 2 walks toward larger x, so a target left of x (for example target 50, x
            // 80) means the horse must turn first.
            if (horse.getDirection() == 2 && myTargetX < horse.getX()) needTurn = true; else if (horse.getDirection() == 1 && myTargetX > horse.getX()) needTurn = true;
        }
        if (needTurn) {
            script.add(new HorseTurnScript(getHorse()));
            script.add(new HorseStartScript(getHorse()));
        } else if (getHorse().firstLeg == 0) {
            script.add(new HorseStartScript(horse));
        }
        if (script.getSize() != 0) {
            runSubScript(script, onSubScriptFinish);
        } else {
            startTrack();
        }
    }

    private void startTrack () {
        Horse horse = getHorse();
        // Base speeds are 22, or 15 for role 1. The head-down value of 4 overrides both. The speed
        // is negated for direction 1 and scaled by bodyScale.
        float speed = 22f;
        if (horse.getRole() == 1) speed = 15f;
        if (horse.headDown) speed = 100 / 25f;
        if (horse.getDirection() == 1) speed = -speed;
        speed = speed * horse.bodyScale;
        myTrackScript.onFinishCallback = onTrackScriptFinish;
        myTrackScript.onStep = handleStep;
        myTrackScript.setPlay(isPlay());
        myTrackScript.start();
        // With speed 22, bodyScale 1, delay 33 and speedDivisor 1, the shift is about 0.67 per
        // tick.
        myDx = speed / myTimer.getDelay() / Log2.speedDivisor;
        validateTimer();
    }

    private void checkTargetX () {
        if (Float.isNaN(myTargetX)) return;
        Horse horse = getHorse();
        // The target is checked only at the end of each step, so x may pass it by up to one step's
        // travel. Direction 1, moving left with a target of 100, finishes once x reaches 98.
        if (horse.getDirection() == 1) {
            if (horse.getX() < myTargetX) {
                finish();
            }
        } else {
            if (horse.getX() > myTargetX) {
                finish();
            }
        }
    }

    protected void doPlay (boolean play) {
        // Before the step script starts, while the sub-scripts run, the timer and track are left
        // as they are.
        if (myTrackScript.isRunning()) {
            myTrackScript.setPlay(play);
            validateTimer();
        }
    }

    private void validateTimer () {
        myTimer.setRunning(myIsPlay);
    }

    protected void doFinish () {
        if (myTimer != null) {
            myTimer.tickDispatcher.remove(tick);
            myTimer.stop();
            myTimer = null;
        }
        if (myTrackScript.isRunning()) myTrackScript.cancel();
    }

    public void setStepCount (int stepCount) {
        myTrackScript.setStepCount(stepCount);
    }

    public void setTargetX (float targetX) {
        myTargetX = targetX;
    }

    public void setTargetScreenX (float x) {
        // Screen x is divided by the actor's z scale, so 200 at a scale of 2 gives a target of
        // 100.
        setTargetX(x / myActor.getZScale());
    }

}
