/*
 * Base page for WaitScreen, with attach and detach hooks, task-change forwarding and a completion
 * flag that signals when it changes. attach always calls doAttach and sets the flag afterwards,
 * while detach runs doDetach only once per attach.
 */
package yo.lib.ui.screen.wait;

import rs.lib.ui3.ValidatedContainer;
import rs.lib.event.Signal;
import rs.lib.task.Task2;

public class WaitScreenPage extends ValidatedContainer {

	protected boolean myIsAttached = false;
	protected WaitScreen myScreen;
	public Signal onCompleteChange;
	/**
	 * Pages start complete, so a page that never calls setComplete(false) does not hold back the
	 * screen's completion.
	 */
	private boolean myIsComplete = true;

	public WaitScreenPage(WaitScreen screen)
	{
		myScreen = screen;
		onCompleteChange = new Signal();
	}
	
	public final void attach()
	{
		doAttach();
		myIsAttached = true;
	}

	public final void detach() {
		if (!myIsAttached) return;
		myIsAttached = false;
		doDetach();
	}

    protected void doAttach() {
    }

    protected void doDetach() {
    }

    public void onTaskChange(Task2 task, Task2 oldTask)
    {
        doTaskChange(task, oldTask);
    }

    protected void doTaskChange(Task2 task, Task2 oldTask)
    {
    }

    public boolean isAttached() {
		return myIsAttached;
	}

	public void setBackground(int argb) {

	}
	
	public void setComplete(boolean value)
	{
		if (myIsComplete == value) return;
		myIsComplete = value;
		onCompleteChange.dispatch(null);
	}
	
	public boolean isComplete()
	{
		return myIsComplete;
	}

}
