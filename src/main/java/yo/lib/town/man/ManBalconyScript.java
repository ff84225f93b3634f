/*
 * Walks a Man out in profile to endX, has him stand for a random time, then walks him back to
 * startX and reports his exit. A single myState field, shared by both listeners, tells
 * onWalkFinish whether the walk that just ended was the way out (ENTERING, which starts the wait)
 * or the way back (EXITING, which finishes). Each step runs as a sub-script, and that sub-script's
 * finish signal starts the next step.
 */
package yo.lib.town.man;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.script.DelayScript;
import rs.lib.script.Script;
import rs.lib.script.Script.ScriptFinishEvent;

import yo.lib.town.creature.ProfileWalkScript;

public class ManBalconyScript extends ManScript {

    private final static int ENTERING = 1;
    private final static int WATCHING = 2;
    private final static int EXITING = 3;

    private DelayScript myWaitScript;    

	public int startX = 0;
	public int endX = 0;

	private int myState = ENTERING;

	
	public ManBalconyScript(Man man) 
	{
		super(man);
	}
	
	
	@Override
	protected void doStart () 
	{
		myMan.getBody().selectArmature("Profile");

		myMan.setDirection(1);
		// Reset on every start, so a restarted script treats its next walk end as the outward
		// walk, not the return.
		myState = ENTERING;

        ProfileWalkScript walkScript = new ProfileWalkScript(myMan);
        walkScript.setTargetX(endX);
        walkScript.checkTargetOnTick = true;
        walkScript.onFinishSignal.add(onWalkFinish);
        runSubScript(walkScript);

    }
	
	
	@Override
	protected void doFinish() 
	{
		// Only an uncancelled run reports the man as exited.
		if (myIsCancelled == false)
			myMan.exited();
	}
	
	
    private EventListener onWalkFinish = new EventListener () {
        @Override
        public void onEvent(Event event) 
        {
        	ScriptFinishEvent finishEvent = (ScriptFinishEvent)event;
			Script s = finishEvent.script;
			// Detached at once because the same listener is attached again to the return walk.
			s.onFinishSignal.remove(this);
			
			if (!s.isCancelled()) {
				if (myState == ENTERING) {
					myState = WATCHING;

                    // wait 1..11 seconds
                    long delay = (long)(1 * 1000.0 + Math.random() * 10.0 * 1000.0);
                    if (Math.random() < 0.01) {
	                    // wait longer
                        delay = (long)(10 * 1000.0 + Math.random() * 100.0 * 1000.0);
                    }

					myWaitScript = new DelayScript(delay);
					myWaitScript.onFinishSignal.add(onWaitFinish);
                    runSubScript(myWaitScript);

				} else
				if (myState == EXITING) {
					// The return walk has ended, so the whole balcony visit ends here.
					finish();
				}
			}
        }
    };


    private EventListener onWaitFinish = new EventListener () {
        @Override
        public void onEvent(Event event)
        {
        	ScriptFinishEvent finishEvent = (ScriptFinishEvent)event;
			Script s = finishEvent.script;
			
			if (!s.isCancelled()) {
				myState = EXITING;
				// The delay listener is detached only on a normal end, and the reference is
				// cleared before the return walk starts.
				myWaitScript.onFinishSignal.remove(this);
				myWaitScript = null;

		        ProfileWalkScript walkScript = new ProfileWalkScript(myMan);
		        walkScript.setTargetX(startX);
		        walkScript.checkTargetOnTick = true;
		        walkScript.onFinishSignal.add(onWalkFinish);
		        runSubScript(walkScript);
			}
        }
    };


}
