/*
 * Base task whose lifecycle is reported through signals. start() resets state, asks getNeed
 * whether there is work, calls doStart for subclasses and dispatches the start event. The task
 * ends through done(), errorFinish() or cancel(), which lead to finish() directly or, after an
 * error, through the error callback. finish() runs doFinish, then onFinishCallback, then
 * onFinishSignal. Each task remembers the thread that created it and that thread's controller, and
 * logs lifecycle calls made from other threads. It also holds a unique number and a
 * parent/children tree, and a disposal requested during start() waits until start() returns.
 */
package rs.lib.task;

import java.util.ArrayList;
import java.util.List;

import rs.lib.Log2;
import rs.lib.RsError;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.thread.ThreadController;
import rs.lib.thread.ThreadManager;

public class Task2 {

	protected static final String LOG_TAG = "Task";

	public interface FinishCallback {
		void onFinish(TaskEvent e);
	}
	public static final String SUCCESSIVE = "successive";
	public static final String PARALLEL = "parallel";
	
	/**
	 * Each new task takes the current value for myUin and increments it.
	 */
	private static int ourUin = 0;
	
	/**
	 * the actual algorithm should be implemented in {@link #doStart()} method 
	 */
	public void start() {
		
		// A start from a thread other than the creator's is only logged; DelegatingTask instances
		// are exempt.
		if (myThread != Thread.currentThread() && !(this instanceof DelegatingTask)) {
			Log2.severe("Task.start(), wrong thread, current=" + Thread.currentThread() + ", myThread=" + myThread + ", this=" + this);
		}
		if (Log2.traceTasks) {
			Log2.log("Task.start(), " + this);
		}
		
		// Read by the trace log in finish() to report the elapsed time.
		myStartMs = System.currentTimeMillis();
	
		myError = null;
	
		myIsCancelled = false;
		
		// in case start is called for a finished task
		if (myIsFinished) myIsFinished = false;
	
		// While the task is already running, getNeed keeps the previous myIsNeed instead of asking
		// doNeed again.
		myIsNeed = getNeed();
	
		myIsRunning = true;
		// Inside this window finish() sends the start event itself and dispose() is postponed.
		myIsInsideStart = true;
		
		if (myIsNeed) {
			doStart();
		}
		// doStart() may have finished the task already; then finish() has sent the start event
		// itself.
		if (myIsRunning) {
			TaskEvent e = new TaskEvent("start");
			e.setTarget(this);
			onStartSignal.dispatch(e);
		}
			
		myIsInsideStart = false;
	
		// With no work, doStart is skipped, so listeners see the start event and then the finish
		// event.
		if (!myIsNeed) finish();
	
		// Runs a dispose() that was requested during start().
		if (myIsDisposePending) disposeImpl();
	}


	
	public void progress(int units, int totalUnits) {
		myUnits = units;
		myTotalUnits = totalUnits;
		
		doProgress(units, totalUnits);
		
		TaskEvent e = new TaskEvent("progress");
		e.setTarget(this);
		e.units = units;
		e.totalUnits = totalUnits; 
		onProgressSignal.dispatch(e);
	}	
	
	
	protected void doProgress(float units, float totalUnits) {
	}

	/**
	 * Cancels the running task and finishes it.
	 */
	public void cancel() {
		// Does nothing unless running. myIsCancelled is set before doCancel and finish(), so
		// doFinish and finish listeners see isCancelled() as true.
		if (myThread != Thread.currentThread() && !getThreadController().isDisposed()) {
			Log2.warn("Task.cancel(), wrong thread, current=" + Thread.currentThread() + ", myThread=" + myThread + ", this=" + this);
		}
		if (myIsRunning) {
			myIsCancelled = true;
			doCancel();
			finish();
		}
	}
	
	
	/*
	 * for customization override Task.doCancel() in subclasses
	 */
	protected void doCancel() {
		
	}
		
	
	/**
	 * A second call only logs a warning; a call on a cancelled task also warns but still reaches
	 * finish().
	 */
	public void done() {
		if (myIsFinished) {
			Log2.warn("Task.done() skipped because of myIsFinished==true, task=" + this);
			return;
		}
		
		if (isCancelled()) {
			Log2.warn("Task.done(), unexpected call, the task is already cancelled, task: " + this.toString() );
		}
		
		finish();
	}
	
	
	public void errorFinish(RsError e) {
		myError = e;
		processError(e);
	} 
	
	
	/**
	 * Without userCanRetryAfterError the task finishes at once. Otherwise it finishes only if no
	 * listener marks the error event handled; a listener that does must later call the event's
	 * errorCallback.
	 */
	protected void processError(Exception e) {
		if (!userCanRetryAfterError) {
			finish();
        } else {
            TaskEvent te = new TaskEvent("error");
            te.setTarget(this);
            te.errorCallback = myErrorCallBack;
            onErrorSignal.dispatch(te);
            if (!te.isHandled()) {
                finish();
            }
        }
    }
	
	
	/**
	 * A retry resets the running and finished flags and calls doRetry without sending a new start
	 * event; giving up calls finish().
	 */
	private TaskEvent.ErrorCallback myErrorCallBack = new TaskEvent.ErrorCallback() {
		
		@Override
		public void handle(Exception e, boolean retry) {
			if (retry) {
                myError = null;
				myIsRunning = true;
                myIsFinished = false;
				doRetry();
            } else {
                finish();
            }
		}
		
	};
	
	
	protected void doRetry() {
	}
	

	/**
	 * To be overridden in case custom task finishing logic is needed
	 */
	protected void doFinish(TaskEvent e) {
	}
	
	protected void log(String msg, Object... args) {
	}
	
	protected String myName;
	
	/**
	 * Called when the task finishes, before onFinishSignal is dispatched
	 */
	public FinishCallback onFinishCallback;
	
	/**
	 * If true, an error is dispatched to onErrorSignal so that a listener may retry the task
	 */
	public boolean userCanRetryAfterError = false;
	
	public boolean userCanCancel = false;
	
	public boolean progressable = true;

	
	/** Error */
	protected RsError myError;
	
	protected String myLabel;

	protected boolean myIsRunning = false;
	protected boolean myIsCancelled = false;
	protected boolean myIsFinished = false;
	protected boolean myIsNeed = true;
	private boolean myIsDisposePending = false;
	protected boolean myIsDisposed = false;

	protected int myUnits = 0;
	protected int myTotalUnits = 0;

	private boolean myIsInsideStart = false;
	/**
	 * Set to the creating thread at construction; setThread replaces both this and the controller.
	 */
	protected Thread myThread = Thread.currentThread();
	protected ThreadController myThreadController = ThreadManager.get(myThread);
    protected int myUin = ourUin++;
    
    private long myStartMs;
	private Task2 myParent;
	private List<Task2> myChildren = new ArrayList<Task2>();

	public Signal onErrorSignal = new Signal();
	public Signal onStartSignal = new Signal();
	public Signal onProgressSignal = new Signal();
	public Signal onLabelChangeSignal = new Signal();
	public Signal onFinishSignal = new Signal();
	
	
	/**
	 * Inside start() disposal is only flagged; start() performs it when it returns.
	 */
	public final void dispose() {
		if (myIsInsideStart) {
			myIsDisposePending = true;
		} else {
			disposeImpl();
		}
	}
	
	
	/**
	 * A second disposal throws when Log2.debug is set and is ignored otherwise. Afterwards
	 * myChildren is null, so addChild throws.
	 */
	private void disposeImpl() {
		if (myIsDisposed) {
			if (Log2.debug) throw new RuntimeException("task is already disposed, this=" + this);
			return;
		}
		myIsDisposed = true;
		doDispose();
		myChildren.clear();
		myChildren = null;
		myParent = null;
	}
	
	
	/**
	 * override this method to remove listeners and release resources
	 */
	protected void doDispose() {
	
	}
	
	
	/**
	 * Return false if the task has nothing to do, start() then finishes it immediately
	 */
	protected boolean doNeed() {
		return true;
	}

	
	public boolean getNeed() {
		return myIsRunning ? myIsNeed : doNeed();
	}
	
	
	
	protected void doStart() {
		Log2.severe("Task.start() not implemented.");
	}
	
	
	public void setName(String name) {
		myName = name;
	}
	
	
	/**
	 * Without a set name this uses the enclosing class name, if any, otherwise the class name,
	 * with any text up to "::" cut off.
	 */
	public String getName () {
		if (myName == null) {
			String name = this.getClass().getName();
			Class enclosingClass = this.getClass().getEnclosingClass();
			if (enclosingClass != null) name = enclosingClass.getName();
			int index = name.indexOf("::");
			if (index != -1) name = name.substring(index + 2);
			return name;
		} else {
			return myName;
		}
	}
	
	
	/**
	 * Example: if doStart calls done(), the start event goes out here, the task is marked finished
	 * and the finish event follows; back in start(), myIsRunning is false, so no second start
	 * event is sent.
	 */
	protected void finish () {
		if (myIsFinished) {
			Log2.warn("Task.finish(), already finished, name=" + getName());
		    return;
		}
		
		// if the task finishes inside doStart(), the start event is dispatched here, before it counts
		// as finished
		if (myIsInsideStart) {
			TaskEvent se = new TaskEvent("start");
			se.setTarget(this);
			onStartSignal.dispatch(se);
		}
		
		// The flag is set before the running check, so finish() on a task that never started marks
		// it finished but dispatches no events.
		myIsFinished = true;
		
		if (!myIsRunning) {
			/* This error happens when the task has not been started or started for the second time.  */
			Log2.warn("Task.finish(), Task has not been started or started for the second time, name=" + getName());
		    return;
		}
		
		myIsRunning = false;

		TaskEvent e = new TaskEvent("finish");
		e.setTarget(this);
		// The finish event carries the retry callback as well.
		e.errorCallback = myErrorCallBack;
		
		// doFinish is skipped when start() found nothing to do.
		if (myIsNeed) {
			doFinish(e);
		}
		
		if (Log2.traceTasks) {
			Log2.log("Task.finish() " + this + ", time=" + (System.currentTimeMillis() - getStartMs()));
		}
		
		if (onFinishCallback != null) onFinishCallback.onFinish(e);
		
		onFinishSignal.dispatch(e);
	}
	
	
	public boolean isStarted() {
		return myIsRunning || myIsFinished;
	}
	
	
	public boolean isRunning() {
		return myIsRunning;
	}
	
	
	public boolean isFinished() {
		return myIsFinished;
	}
	
	
	public boolean isCancelled() {
		return myIsCancelled;
	}
	
	
	public boolean isSuccess() {
		return isFinished() && getError() == null && !isCancelled();
	}
	
	
	public int getUnits() {
		return myUnits;
	}

	
	public int getTotalUnits() {
		return myTotalUnits;
	}

	
	public RsError getError() {
		return myError;
	}
	
	
	public void setLabel(String label) {
		// Compares by reference, so an equal but distinct string still dispatches labelChange.
		if (myLabel == label) return;
		
		myLabel = label;
		
		TaskEvent e = new TaskEvent("labelChange");
		e.setTarget(this);
		onLabelChangeSignal.dispatch(e);
	}
	
	
	public String getLabel() {
		return myLabel;
	}
	
	
	public int getUin() {
		return myUin;
	}
	
	
	protected void setThread(Thread thread) {
		myThread = thread;
		myThreadController = ThreadManager.get(thread);
	}
	
	
	public ThreadController getThreadController() {
		return myThreadController;
	}
	
	
	public void addChild(Task2 child) {
		if (myChildren == null) {
			throw new RuntimeException("myChildren is null, this=" + this + ", name=" + this.getName());
		}
		myChildren.add(child);
		child.myParent = this;
	}
	
	
	/**
	 * The child's parent link is cleared even when the child was not in the list.
	 */
	public void removeChild(Task2 child) {
		if (child == null) return;
		
		if (!myChildren.remove(child)) {
			Log2.warn("child not found, parent=" + this + ", child=" + child);
		}
		child.myParent = null;
	}


	public Task2 getParent() {
		return myParent;
	}

	public List<Task2> getChildren() {
		return myChildren;
	}

	
	/**
	 * Runs the action at once for a finished task; otherwise it registers a one-shot listener that
	 * removes itself from the event's task before running the action.
	 */
	public static void onTaskFinish(Task2 task, Runnable action) {
		
		if (task.isFinished()) {
			action.run();
		} else {
			task.onFinishSignal.add(new EventListener() {
				
				@Override
				public void onEvent(Event e) {
		            TaskEvent to = (TaskEvent)e;
		            to.getTask().onFinishSignal.remove(this);
					action.run();
				}
			});
		}
	}
	
	
	public long getStartMs() {
		return myStartMs;
	}
	
	@Override
	public String toString() {
		String s = getName();
		return s == null ? "Task" : s;
	}
}
