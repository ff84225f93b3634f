/*
 * Brings a walking horse to a stop by running the horse's stop track while a 33 ms timer slides
 * the horse sideways, and finishes when that track ends. A horse whose firstLeg is already 0
 * finishes at once. On a normal finish firstLeg is reset to 0 and controlPoint is called. On
 * cancel the leg state is kept.
 */
package yo.lib.animals.horse.script;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.script.Script;
import rs.lib.ui3.TrackScript;
import rs.lib.util.Timer;

import yo.lib.animals.horse.Horse;

public class HorseStopScript extends HorseScript {
    private TrackScript myTrackScript;
    private EventListener tick = new EventListener() {
        public void onEvent (Event e) {
            Horse horse = getHorse();
            horse.setX(horse.getX() + myDx);
        }
    };
    private Timer myTimer;
    private Script.ScriptListener onTrackScriptFinish = new Script.ScriptListener() {
        @Override
        public void onEvent (Script script) {
            if (myIsRunning) finish();
        }
    };
    private float myDx = 1;

    public HorseStopScript (Horse horse) {
        super(horse);
    }

    protected void doStart () {
        if (getHorse().firstLeg == 0) {
            finish();
        } else {
            // These are integer divisions: 25 by default, 10 for role 1, and 8 with the head down
            // whatever the role.
            float speed = 100 / 4;
            if (getHorse().getRole() == 1) speed = 100 / 10;
            if (getHorse().headDown) if (getHorse().getRole() == 1) speed = 100/12; else speed = 100 / 12;
            // Direction 1 moves toward smaller x.
            if (getHorse().getDirection() == 1) speed = -speed;
            myTrackScript = getHorse().createStopTrackScript();
            myTrackScript.onFinishCallback = onTrackScriptFinish;
            myTrackScript.setPlay(isPlay());
            myTrackScript.start();
            myTimer = new Timer(33);
            // The shift per tick is speed / delay / speedDivisor: 25 / 33 / 1 ≈ 0.76.
            myDx = speed / myTimer.getDelay() / Log2.speedDivisor;
            myTimer.tickDispatcher.add(tick);
            // The timer only runs while the script is playing, both here and after each doPlay.
            validateTimer();
        }
    }

    protected void doPlay (boolean play) {
        if (myTrackScript != null) {
            myTrackScript.setPlay(play);
            validateTimer();
        }
    }

    private void validateTimer () {
        myTimer.setRunning(myIsPlay);
    }

    protected void doFinish () {
        if (myTimer != null) {
            myTimer.stop();
            myTimer.tickDispatcher.remove(tick);
            myTimer = null;
        }
        if (myTrackScript != null) {
            myTrackScript.cancel();
            myTrackScript = null;
        }
        // The leg state is reset only when the stop completes, so a cancelled stop leaves the
        // horse mid-step.
        if (!isCancelled()) {
            getHorse().firstLeg = 0;
            getHorse().controlPoint();
        }
    }
}
