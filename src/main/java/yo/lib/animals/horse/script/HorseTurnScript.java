/*
 * Turns the horse to face the other way. With the head down it first runs a HorseHeadScript with
 * direction 3. Otherwise, if the horse is mid-step (firstLeg not 0), it first runs a
 * HorseStopScript. Once any such sub-script has finished, it plays the "turn" track. When that
 * track ends, the "head_down" track is rewound, the direction flips between 1 and 2, and the
 * script finishes.
 */
package yo.lib.animals.horse.script;

import rs.lib.script.Script;
import rs.lib.script.SequenceScript;
import rs.lib.ui3.MovieClipPlayer;
import rs.lib.ui3.TrackScript;

import yo.lib.animals.horse.Horse;

public class HorseTurnScript extends HorseScript {
    private TrackScript myTrackScript;
    private Script.ScriptListener onSubScriptFinish = new Script.ScriptListener() {
        public void onEvent (Script script) {
            startTrack();
        }
    };
    private Script.ScriptListener onTrackScriptFinish = new Script.ScriptListener() {
        @Override
        public void onEvent (Script script) {
            if (myIsRunning) {
                Horse horse = getHorse();
                // The head_down track is rewound to its start frame.
                horse.getTrackStack().selectTrackByName("head_down").gotoStartFrame();
                // Direction 1 becomes 2 and any other value becomes 1.
                horse.setDirection(horse.getDirection() == 1 ? 2 : 1);
                finish();
            }
        }
    };

    public HorseTurnScript (Horse horse) {
        super(horse);
    }

    protected void doStart () {
        SequenceScript script = new SequenceScript();
        Horse horse = getHorse();
        if (horse.headDown) {
            HorseHeadScript subScript = new HorseHeadScript(getHorse());
            subScript.direction = 3;
            script.add(subScript);
        } else if (horse.firstLeg != 0) {
            script.add(new HorseStopScript(horse));
        }
        // When no preparation is needed, the turn track starts at once instead of going through an
        // empty sequence.
        if (script.getSize() != 0) {
            runSubScript(script, onSubScriptFinish);
        } else {
            startTrack();
        }
    }

    protected void doFinish () {
        if (myTrackScript != null) {
            myTrackScript.cancel();
            myTrackScript = null;
        }
        // controlPoint is called on every finish, cancel included, unless the horse is disposed.
        if (!getHorse().isDisposed()) {
            getHorse().controlPoint();
        }
    }

    private void startTrack () {
        Horse horse = getHorse();
        // This also runs later from the sub-script callback, so disposal is checked again here.
        if (horse.isDisposed()) throw new RuntimeException("disposed, horse.script=" + horse.getScript());
        MovieClipPlayer track = horse.getTrackStack().getTrackByName("turn");
        horse.getTrackStack().selectTrack(track);
        myTrackScript = new TrackScript(track);
        myTrackScript.setPlay(isPlay());
        myTrackScript.onFinishCallback = onTrackScriptFinish;
        myTrackScript.start();
    }

    protected void doPlay (boolean play) {
        if (myTrackScript != null) {
            myTrackScript.setPlay(play);
        }
    }

}
