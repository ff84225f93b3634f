/*
 * Runs a task with a start, optional ticks and a finish, and tells listeners when it ends. start
 * sets the flags and calls the doStart hook; ticks reach doTick unless paused; finish clears the
 * running flag, calls doFinish, then the single onFinishCallback and then onFinishSignal. cancel
 * marks the script cancelled, cancels a running subscript, calls doCancel and then finishes it, so
 * a cancelled script still notifies. runSubScript runs one child at a time and passes the child's
 * normal finish to a callback. The flags are protected and read directly by subclasses.
 */
package rs.lib.script;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.time.Ticker;

public class Script {

    public interface ScriptListener {
        void onEvent(Script script);
    }

    public static final String EVENT_FINISH = "finish";

    /**
     * Dispatched with the same reused event object on a normal finish and on a cancel made before
     * start.
     */
    public Signal onFinishSignal;

    /**
     * Called before onFinishSignal; runSubScript overwrites this field on the child it runs.
     */
    public ScriptListener onFinishCallback;

    /**
     * Static counter read into myUin and then increased, so each new script gets the next number.
     */
    private static float ourCounter = 0;
    private float myUin;
    protected Script mySubScript;
    private ScriptListener mySubScriptOnFinish;
    protected Ticker myTicker;

    private EventListener onTickerTick = new EventListener() {
        public void onEvent(Event e) {
            tick(myTicker.deltaTime);
        }
    };

    /**
     * Clears mySubScript before calling out, so the callback may start another subscript. The
     * stored callback is cleared before it runs, so it fires at most once, and a cancelled child
     * uses it up without calling it.
     */
    private ScriptListener handleSubScriptOnFinish = new ScriptListener() {
        public void onEvent(Script script) {
            mySubScript = null;
            if (mySubScriptOnFinish != null) {
                ScriptListener callback = mySubScriptOnFinish;
                mySubScriptOnFinish = null;
                if (script.isCancelled()) return;
                callback.onEvent(script);
            }
        }
    };

    protected boolean myIsCancelled;

    protected boolean myIsRunning;

    protected boolean myStarted;

    protected boolean myIsPlay;

    /**
     * One event object is created per script and reused for every dispatch.
     */
    private ScriptFinishEvent myTempFinishEvent = new ScriptFinishEvent(this, EVENT_FINISH);

    public Script () {
        myIsCancelled = false;
        myIsRunning = false;
        myStarted = false;
        // Scripts start in the playing state.
        myIsPlay = true;
        myUin = ourCounter;
        ourCounter++;
        onFinishSignal = new Signal();
    }

    protected void doStart (){

    }

    protected void doCancel (){

    }

    protected void doFinish (){

    }

    /**
     * Calling start on a running script first cancels it, which fires the finish callback and
     * signal, and then runs again with the cancelled flag cleared. The ticker listener is added
     * after doStart, so doStart can still set things up before the first tick.
     */
    public void start() {
        if (myIsRunning) {
            Log2.warning("Script is already running, cancelled.");
            cancel();
        }
        myStarted = true;
        myIsCancelled = false;
        myIsRunning = true;
        doStart();
        if (myTicker != null) myTicker.tickSignal.add(onTickerTick);
    }
	
	/**
	 * A second cancel only logs. A cancel before any start marks the script cancelled and notifies
	 * without calling doStart, doCancel or doFinish. A script that started and already finished is
	 * left as it is.
	 */
	public void cancel() {
		if (myIsCancelled) {
			Log2.error("Script.cancel(), already cancelled, this="+this);
			return;
		}
        if (!myStarted) {
            myIsCancelled = true;
            if (onFinishCallback != null) {
                onFinishCallback.onEvent(this);
            }
            onFinishSignal.dispatch(myTempFinishEvent);
            return;
        }
		if (myIsRunning) {
			myIsCancelled = true;
			if (mySubScript != null && mySubScript.isRunning()) {
                mySubScript.cancel();
            }
			doCancel();
            // doCancel may itself have finished the script, so finish is called only if it is
            // still running, which avoids the error log in finish.
            if (myIsRunning) {
                finish();
            }
		}
	}
	
	/**
	 * The ticker listener is removed even when the call is unexpected. The running flag is cleared
	 * before doFinish and the callbacks, so listeners see the script stopped and may start it
	 * again.
	 */
	protected void finish() {
        if (myTicker != null) myTicker.tickSignal.remove(onTickerTick);
		if (!myIsRunning) {
			Log2.error("Script.finish(), unexpected call, the script is not running");
		} else {
			myIsRunning = false;
			doFinish();
			if (onFinishCallback != null) {
                onFinishCallback.onEvent(this);
            }
            onFinishSignal.dispatch(myTempFinishEvent);

        }
    }
	
	public boolean isRunning() {
		return myIsRunning;
	}
	
	public boolean isCancelled() {
		return myIsCancelled;
	}

	/**
	 * Does nothing while paused; the subscript is ticked before this script's own doTick.
	 */
	public void tick(float delta) {
		if (!myIsPlay) return;

		if (mySubScript != null) {
            mySubScript.tick(delta);
        }

		doTick(delta);
	}

    protected void doTick(float delta) {

    }

    /**
     * Refused while running, because start is the only place the listener is attached to myTicker.
     */
    public void setTicker(Ticker value) {
        if (myIsRunning) {
            Log2.error("Script is already running, skipped, script="+this);
            return;
        }
        if (myTicker == value) return;
        myTicker = value;
    }

    /**
     * The play state passes down to the current subscript before the doPlay hook runs.
     */
    public void setPlay(boolean value) {
        if (myIsPlay == value) return;
        myIsPlay = value;
        if (mySubScript != null) {
            mySubScript.setPlay(value);
        }
        doPlay(value);
    }

    public boolean isPlay() {
        return myIsPlay;
    }

    protected void doPlay(boolean value) {
    }

    protected void runSubScript(Script script) {
        runSubScript(script, null);
    }

    /**
     * A current subscript is cancelled first; its handler clears mySubScript and drops the old
     * callback unused, since that child is cancelled. Only then is the new callback stored, so the
     * old child's cancel cannot trigger it.
     */
    protected void runSubScript(Script script, ScriptListener callback) {
        if (script == null) {
            Log2.error("Script.runSubScript(), script missing");
            return;
        }
        if (mySubScript != null) {
            mySubScript.cancel();
            mySubScript = null;
        }
        mySubScriptOnFinish = callback;
        mySubScript = script;
        mySubScript.onFinishCallback = handleSubScriptOnFinish;
        mySubScript.start();
        // The child may finish inside start(), and the handler then sets mySubScript to null,
        // hence the check.
        if (mySubScript != null) mySubScript.setPlay(isPlay());
    }

    public boolean isStarted() {
        return myStarted;
    }

    /**
     * Also true while the script is still running, since only the started and cancelled flags are
     * read.
     */
    public boolean isComplete() {
        return isStarted() && !isCancelled();
    }

    public float getUin() {
        return myUin;
    }

    /**
     * Inside Script and its subclasses the simple name ScriptFinishEvent refers to this nested
     * type, which is the type dispatched on onFinishSignal.
     */
    public static class ScriptFinishEvent extends rs.lib.script.ScriptFinishEvent {
        public ScriptFinishEvent(Script script, String type) {
            super(script, type);
        }
    }

}
