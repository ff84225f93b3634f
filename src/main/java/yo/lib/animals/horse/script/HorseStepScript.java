/*
 * Plays the horse's walk track one step at a time, where a step is the half of the walk cycle
 * picked by the horse's firstLeg value. When a step's clip ends, the listener swaps firstLeg, sets
 * the frame range for the other half, calls controlPoint and reports onStep. It then replays the
 * clip or finishes once the step count runs out. A count of -1 repeats steps until something else
 * stops the script, and setStepCount and setFps only take effect at the next start.
 */
package yo.lib.animals.horse.script;

import rs.lib.Log2;
import rs.lib.script.Script;
import rs.lib.ui3.MovieClipPlayer;
import rs.lib.ui3.TrackStack;

import yo.lib.animals.horse.Horse;

public class HorseStepScript extends HorseScript {
    private MovieClipPlayer myTrack;
    private MovieClipPlayer.FrameListener handleClipEnd = new MovieClipPlayer.FrameListener() {
        public void onEvent (MovieClipPlayer clip) {
            Horse horse = getHorse();
            // Swaps 1 and 2, while any other value, including 0, becomes 1, so the next step
            // always plays the other half.
            horse.firstLeg = horse.firstLeg == 1 ? 2 : 1;
            updateTrackForFirstLeg(clip);
            horse.controlPoint();
            if (myIsRunning) {
                if (onStep != null) onStep.onEvent(HorseStepScript.this);
                // onStep may finish or cancel this script, as HorseWalkScript does when its target
                // is passed, so running is checked again before the clip is replayed.
                if (!myIsRunning) return;
                boolean endlessSteps = myStepCount == -1;
                if (endlessSteps) {
                    clip.setPlay(true);
                    return;
                } else {
                    // With a count of 3, the three clip ends leave 2, 1 and 0, and the script
                    // finishes after the third step.
                    myStepCount--;
                }
                if (myStepCount != 0) {
                    clip.setPlay(true);
                } else {
                    finish();
                }
            }
        }
    };
    /**
     * -1 means no step limit.
     */
    private int myStepCount = -1;
    public Script.ScriptListener onStep;
    private int myFps = 25;

    public HorseStepScript (Horse horse) {
        super(horse);
    }

    protected void doStart () {
        Horse horse = getHorse();
        if (horse.isDisposed()) {
            throw new RuntimeException("disposed, horse.script=" + horse.getScript());
        }
        TrackStack trackStack = horse.getTrackStack();
        // A count of 0 would finish before any step, so it is logged and the script ends without
        // selecting a track.
        if (myStepCount == 0) {
            Log2.error("HorseStepScript.doStart(), unexpected step count=" + myStepCount);
            finish();
        } else {
            String trackName = horse.headDown ? "walk_head_down" : "walk";
            MovieClipPlayer track = trackStack.selectTrackByName(trackName);
            updateTrackForFirstLeg(track);
            // The int cast truncates, so 25 fps with a speedDivisor of 2 plays at 12.
            track.setFps((int) (myFps / Log2.speedDivisor));
            track.listener = handleClipEnd;
            track.setPlay(isPlay());
            myTrack = track;
        }
    }

    // Each leg plays its own part of the walk track
    private void updateTrackForFirstLeg (MovieClipPlayer track) {
        Horse horse = getHorse();
        // Role 0 splits the cycle at floor(length / 2): for the plain walk, length 33 gives frames
        // 2 to 16 for leg 1, and leg 2 starts at 17. Role 1 uses fixed frame numbers instead, and
        // other roles leave the range unchanged.
        int length = horse.headDown ? 41 * 2 - 1 : 17 * 2 - 1;
        if (horse.firstLeg == 1) {
            if (horse.getRole() == 0) {
                track.setStartFrame(2);
                track.setEndFrame((int) Math.floor(length / 2f));
            } else
            if (horse.getRole() == 1) {
                if (horse.headDown) {
                    track.setStartFrame(1);
                    track.setEndFrame(51 + 1);
                } else {
                    track.setStartFrame(2);
                    track.setEndFrame(21 + 2);
                }
            }
        } else {
            if (horse.getRole() == 0) {
                track.setStartFrame((int) (Math.floor(length / 2f) + 1));
                track.setEndFrame(-1);
            } else
            if (horse.getRole() == 1) {
                if (horse.headDown) {
                    track.setStartFrame(51 + 1);
                    track.setEndFrame(-1);
                } else {
                    track.setStartFrame(21 + 3);
                    track.setEndFrame(-1);
                }
            }
        }
    }

    protected void doPlay (boolean play) {
        // myTrack is only set in doStart, so play changes before the start are not forwarded.
        if (myIsRunning) myTrack.setPlay(play);
    }

    protected void doCancel () {
        // Cancelling only pauses the track and leaves firstLeg as it is.
        myTrack.setPlay(false);
    }

    public void setStepCount (int stepCount) {
        myStepCount = stepCount;
    }

    public void setFps (int value) {
        myFps = value;
    }

    public MovieClipPlayer getTrack () {
        return myTrack;
    }
}
