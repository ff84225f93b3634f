/*
 * Runs a set of child tasks as one task that finishes when the children it tracks have finished.
 * Children added in parallel mode go straight into the pool. Successive children wait in a queue
 * and move into the pool one at a time, through validatePool, once the pool has emptied. On start,
 * doInit may add children; the pooled children are then started one per deferred step through
 * processStartQueue. Listeners on each pooled child feed progress, label, error and finish back,
 * and a finished child leaves the pool before the next queued one is pulled in.
 */
package rs.lib.task;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.thread.ThreadController;
import rs.lib.thread.ThreadManager;
import rs.lib.util.StringUtil;
import rs.lib.util.Timer;

public class CompositeTask extends Task2 {

    /**
     * 	Debug option - force all children to be launched successively
	 */
	public static boolean DEBUG_ALL_SUCCESSIVE = false;
	
	private static final boolean DEBUG_ASYNC_SWITCH = true;

	/**
	 * The tasks on which the composit tasks waits to be finished
	 */
	private List<Task2> myPool;			
	
	/**
	 * Extra tasks that has been added but are not yet started
	 */
	private List<Task2> myQueue;
	
	/**
	 * Pool tasks waiting to be started one by one after doStart()
	 */
	private List<Task2> myStartQueue;
	
	/**
	 * Extra data for each child task, keyed by the task uin
	 */
	private SparseArray<Map<String, String>> myTaskDataMap;

	/**
	 * If true the composite task does not start its children itself
	 * and starts itself when a child is added
	 */
	private boolean myIsWatcher = false;
	
	/**
	 * True if the task is inside doInit() method call
	 */
	private boolean myIsInitializing = false;
	
	/**
	 * Created on the first call to setDebugChildTracking that changes the flag; it is then never
	 * replaced and logs the pool every two seconds through tickChildTracking.
	 */
	private Timer myDebugChildTrackTimer;
	private boolean myIsDebugChildTracking = false;

	/**
	 * Reset to zero at each start and incremented once for each pooled child whose finish is
	 * handled in onChildFinish.
	 */
	private int myFinishedTaskCount = 0;

	/**
	 * Dispatched with a NewTaskEvent when startPoolTask leaves a child still running after
	 * starting it.
	 */
	public Signal onNewTaskSignal = new Signal();

	
	/**
	 * Hook run at the top of doStart with myIsInitializing set, so children added here enter the
	 * pool without being started; doStart then starts them through the start queue.
	 */
	protected void doInit() {	
	}
	
	/**
	 * myStartQueue is not created here; it only exists once doStart has found children to start.
	 */
	public CompositeTask() {
		myPool = new ArrayList<Task2>();
		myQueue = new ArrayList<Task2>();
		myTaskDataMap = new SparseArray<Map<String, String>>();
	}
	
	/**
	 * myPool is nulled here, and toString and validatePool check it for null to detect a disposed
	 * task.
	 */
	protected void doDispose() {
		myPool.clear();
		myPool = null;
		myQueue.clear();
		myQueue = null;
		myTaskDataMap.clear();
		myTaskDataMap = null;
		
		super.doDispose();
	}

	/**
	 * Task2.start reads this through getNeed: while any child is pooled or queued it is true, and
	 * when false the task finishes at once without doStart.
	 */
	protected boolean doNeed() {
		return myIsNeed || myPool.size() != 0 || myQueue.size() != 0;
	}

	protected void doStart()
	{		
		// While this flag is set, addToPool only records children and never starts them.
		myIsInitializing = true;
		
		doInit();
		
		myIsInitializing = false;
		
		// doInit may already have ended the task, for example by calling done or cancel.
		if (myIsFinished) return; 
		
		myFinishedTaskCount = 0;
		
		// These dispatch progress and label events whose listeners may finish the task, hence the
		// second check below.
		updateProgress();
	    updateLabel();
	    
	    if (myIsFinished) return;
	    
	    // With no children at all the composite succeeds immediately.
	    if (myPool.size() == 0 && myQueue.size() == 0)
	    {
	    	done();
	    }
	    else
	    {
	    	// A snapshot of the pool is taken because the pool changes as children finish while
	    	// later entries are still waiting to be started.
	    	myStartQueue = new ArrayList<Task2>(myPool.size());
	        for (int i = 0; i < myPool.size(); i++) myStartQueue.add(i, myPool.get(i));
	        // The first child starts synchronously here; processStartQueue defers each following
	        // start to a later step.
	        processStartQueue.run();
	    }
	}


    /**
     * Runs from Task2.finish. On error or cancel it detaches and cancels every child still pooled,
     * then drops the queue so no waiting child is ever started.
     */
    protected void doFinish (TaskEvent event)
    {
        if (myThread != Thread.currentThread() && !myThreadController.isDisposed()) Log2.warn("CompositeTask.doFinish(), wrong thread, current=" + Thread.currentThread() + ", myThread=" + myThread + ", this=" + this + ", name=" + getName());
        if (myPool.size() != 0)
        {
            /* we come here when composite task is cancelled or encounters an error, */
            /* we have to cancel all non-finished tasks in our pool */
            if (myError != null || isCancelled())
            {
                // The pool is swapped for an empty list and each child's listeners are removed
                // before cancel, so the cancelled children's finish events never reach
                // onChildFinish.
                List<Task2> oldPool = myPool;
                myPool = new ArrayList<Task2>();
                for (int i = 0; i < oldPool.size(); i++)
                {
                    Task2 task = oldPool.get(i);
                    removeActiveTaskListeners(task);
                    task.cancel();
                }
            }
            else
            {
                /* we should never come here the thing is that when composite task */
                /* finishes successfully it means all children are finished */
                /* therefore pool is empty */
                Log2.severe("CompositeTask.doFinish(), successfull finishing with running tasks");
            }

            if (myPool.size() != 0) Log2.severe("CompositeTask.myPool.size() is not empty");

            myQueue = new ArrayList<Task2>();
        }
        // With the pool emptied this reports progress(0, 0).
        updateProgress();
    }


    /**
     * Task2.cancel calls this before finish, so doFinish later finds an empty pool and only
     * updates progress.
     */
    protected void doCancel()
    {
        if (myPool.size() != 0)
        {
            List<Task2> oldPool = myPool;
            myPool = new ArrayList<Task2>();
            for (int i = 0; i < oldPool.size(); i++)
            {
                Task2 task = oldPool.get(i);
                removeActiveTaskListeners(task);
                task.cancel();
            }
        }
        myQueue = new ArrayList<Task2>();
    }

    /**
     * Adds a sub task that runs in parallel
     * @param	task
     */
    public void add (final Task2 task)
    {
        add(task, false);
    }

    public void add (final Task2 task, final boolean skipError)
    {
        add(task, skipError, PARALLEL);
    }

    /**
     * The work is routed through myThreadController.runNow, and an add on a disposed composite is
     * dropped.
     */
    public void add (final Task2 task, final boolean skipError, final String mode)
    {
		myThreadController.runNow(new Runnable() {
			
			@Override
			public void run() {
				if (myIsDisposed) return;
				
		        addThreadSafe(task, skipError, mode);
			}
		});
    }

    private void addThreadSafe(final Task2 task, final boolean skipError, final String modeNullable) {
    	
    	String mode = modeNullable;
    	// The debug switch overrides the caller's mode before any other checks.
    	if (DEBUG_ALL_SUCCESSIVE) mode = SUCCESSIVE;
    	if (task == null) {
            Log2.warn("CompositeTask.add(), task missing, task");
    		return;
        }
        // Finished tasks are ignored silently, and a null mode below counts as successive.
        if (task.isFinished()) return;

        if (mode == null) mode = SUCCESSIVE;
        if (mode != SUCCESSIVE && mode != PARALLEL) {
            Log2.severe("CompositeTask.add(), unexpected mode: \"" + mode + "\", task is not added.");
            return;
        }

        // The per-child map is keyed by uin; only the presence of the "skipError" key matters, and
        // onChildFinish checks it.
        addChild(task);
        Map<String, String> map = new HashMap<String, String>();
        if (skipError) map.put("skipError", "skipError");
        myTaskDataMap.put(task.getUin(), map);
        
        // A child that is already running goes to the pool whatever the mode. Example: a
        // successive child with an empty pool enters the pool and starts; with two children pooled
        // it waits in myQueue.
        if (task.isRunning() || PARALLEL.equals(mode)) {
            if (myPool.indexOf(task) != -1)
            {
                /* TASK IS DOUBLED IN MY POOL, ANALYSIS */
                Log2.severe("CompositeTask.add(), task is added to the pool for the second time, task=" + task + ", this=" + this);
            }
        	
        	addToPool(task);
        } else if (mode == SUCCESSIVE) {
        	if (myPool.size() == 0)	addToPool(task);
        	else myQueue.add(task);
        }

        updateProgress();
        updateLabel();

        // A watcher starts itself when a child is added while it is not running.
        if (myIsWatcher && !myIsRunning) start();

        // If the pool is empty here, for example because the added child finished synchronously
        // when started, this pulls the next queued child or finishes the composite.
        validatePool();
	}
    
    
    /**
     * Throws once disposed. It detaches the child from the tree, the data map, the pool and the
     * queue, but does not call validatePool, so removing the last pooled child does not finish the
     * composite.
     */
    public void remove(Task2 task)
    {
        if (myIsDisposed) throw new RuntimeException("the task is disposed, task=" + this);
		
		removeChild(task);
		
        myTaskDataMap.remove(task.getUin());

        if (myPool.remove(task)) removeActiveTaskListeners(task);
        myQueue.remove(task);

        if (myPool.contains(task))
        {
            Log2.severe("Pool contains task, this=" + this + ", task=" + task);
        }

        if (myQueue.contains(task))
        {
            Log2.severe("Queue contains task, this=" + this + ", task=" + task);
        }
    }
	
    
    /**
     * Listeners are attached before the child starts, so a child that finishes inside its own
     * start still reaches onChildFinish.
     */
    private void addToPool(final Task2 task) {
        if (myIsDebugChildTracking) {
            Log2.log("addToPool(), task=" + task + ", this=" + this);
        }
		if (task.isFinished()) {
			Log2.warn("task is finished: " + task + ", skipped");
			return;
		}
		if (myThread != Thread.currentThread()) {
			Log2.severe("CompositeTask.addToPool(), wrong thread, current=" + Thread.currentThread() + ", myThread=" + myThread + ", this=" + this);
		}
		myPool.add(task);
		addActiveTaskListeners(task);
		// A child is started only while the composite runs outside doInit, is not a watcher, and
		// the child is not already running.
		boolean start = myIsRunning && !myIsWatcher && !task.isRunning() && !myIsInitializing;
		if (start) {
			startPoolTask(task);
		}
		
		updateProgress();
	}
    
    /**
     * A child that finishes synchronously inside start() is not announced on onNewTaskSignal.
     */
    private void startPoolTask(Task2 task) {
		task.start();
		if (task.isRunning()) {
            NewTaskEvent e = new NewTaskEvent(task);
			onNewTaskSignal.dispatch(e);
		}
    }

	/**
	 * Sums units over pooled children that report a nonzero total. Example: children at 3/10, 0/0
	 * and 5/5 give progress(8, 15).
	 */
	private void updateProgress()
    {
		if (myPool.size() == 0) {
	        progress(0, 0);
	        return;
		}
		
        int units = 0; int totalUnits = 0;
        Task2 task;
        
        for (int i = 0; i < myPool.size(); i++) {
            task = myPool.get(i);
            
            if (Float.isNaN(task.getUnits()) || task.getTotalUnits() == 0) continue;

            units += task.getUnits();
            totalUnits += task.getTotalUnits();
        }
        progress(units, totalUnits);
    }

    /**
     * The first non-null label in pool order wins; if every pooled label is null, the current
     * label is kept.
     */
    private void updateLabel()
    {
		if (myPool.size() == 0) {
			setLabel(null);
			return;
		}
        String label;
        Task2 task;
        for (int i = 0; i < myPool.size(); i++) {
            task = myPool.get(i);

            label = task.getLabel();

            if (label == null) continue;

            setLabel(label);
            break;
        }
    }

	/**
	 * If pool is empty will get more children from the queue
	 */
    private void validatePool ()
    {
        if (myThread != Thread.currentThread()) Log2.severe("CompositeTask.validatePool(), wrong thread, current=" + Thread.currentThread() + ", myThread=" + myThread + ", this=" + this);
		if (myPool == null) {
			throw new RuntimeException("myPool is null, this=" + this );
		}
        if (myPool.size() != 0) {
        	return;
        }

        // Finished tasks at the front of the queue are fully removed. Example: queue [finished X,
        // Y] removes X and pools Y.
        Task2 task = null;
        while (myQueue.size() != 0)
        {
            task = myQueue.remove(0);

            if (task.isFinished())
            {
                remove(task);
                task = null;
                continue;
            }

            break;
        }

        // When the queue is exhausted the composite succeeds, unless it has already finished, for
        // example through cancel.
        if (task == null) {
			if (myIsFinished) return;
			
        	done();
        	
        } else {
	    	if (myPool.indexOf(task) != -1)
	        {
	            /* TASK IS DOUBLED IN MY POOL, ANALYSIS */
	            Log2.severe("CompositeTask, task is added to the pool for the second time");
	        }
	        // addToPool starts the child if the composite is running.
	        addToPool(task);
        }
    }
	
	
	/**
	 * These listeners are added when a child enters the pool and removed when it leaves through
	 * doFinish, doCancel, remove or onChildFinish.
	 */
	private void addActiveTaskListeners(Task2 task) {
		task.onStartSignal.add(onChildStart);
		task.onProgressSignal.add(onChildProgress);
		task.onLabelChangeSignal.add(onChildLabelChange);
		task.onErrorSignal.add(onChildError);
		task.onFinishSignal.add(onChildFinish);
	}
	
	
	private void removeActiveTaskListeners(Task2 task) {
		task.onStartSignal.remove(onChildStart);
		task.onProgressSignal.remove(onChildProgress);
		task.onLabelChangeSignal.remove(onChildLabelChange);
		task.onErrorSignal.remove(onChildError);
		task.onFinishSignal.remove(onChildFinish);
	}
	
	
	/**
	 * Start events are used only to log children that are not in the pool.
	 */
	private EventListener onChildStart = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
	        Task2 task = ((TaskEvent)event).getTask();
	        if (myPool.indexOf(task) == -1) Log2.warn("Task started, but it does not belong to myPool");
		}
	};
	
	
	private EventListener onChildProgress = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			// Skipped once the controller is disposed, unless debug logging is on.
			if (!Log2.debug && myThreadController.isDisposed()) return;
			
			myThreadController.runNow(new Runnable() {
				
				@Override
				public void run() {
					if (myIsDisposed) {
						Log2.warn("CompositeTask.onChildProgress(), task has been disposed already");
						return;
				    }
					updateProgress();
				}
			});
		}
	};
	
	
	private EventListener onChildLabelChange = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			myThreadController.runNow(new Runnable() {
				
				@Override
				public void run() {
			        updateLabel();
				}
			});
		}
	};
	
	/**
	 * The child's error becomes the composite's error and is dispatched again on the composite's
	 * onErrorSignal. Its callback wraps the child's callback, so a retry clears the composite
	 * error and lets the child itself retry.
	 */
	private EventListener onChildError = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			final TaskEvent taskEvent = (TaskEvent)event;
			final Task2 task = taskEvent.getTask();
			myError = task.getError();

			TaskEvent e = new TaskEvent("error");
			e.errorCallback = new TaskEvent.ErrorCallback() {
				
				@Override
				public void handle(Exception e, boolean retry) {
			        if (retry) {
			            myError = null;
			        }
			        taskEvent.errorCallback.handle(e, retry);
				}
			};
			
			onErrorSignal.dispatch(e);
			
			// Marking the child's event handled keeps Task2.processError from finishing the child
			// while a listener decides on retry.
			if (e.isHandled()) taskEvent.markHandled();
		}
	};
	
	
	/**
	 * Finish handling runs on the composite's thread: an event from another thread is posted to
	 * the controller, or cancels the composite if the controller is disposed.
	 */
	private EventListener onChildFinish = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			final TaskEvent taskEvent = (TaskEvent)event;
			final Task2 child = taskEvent.getTask();
		
			Runnable handleChildFinish = new Runnable() {
				
				@Override
				public void run() {
					// Listeners are removed before the disposal check, so a disposed composite
					// still detaches from the child.
					removeActiveTaskListeners(child);

			        if (myIsWatcher) removeChild(child);

					if (myIsDisposed) {
						Log2.warn("CompositeTask.onChildFinish(), task has been disposed already");
						return;
					}
				
					int uin = child.getUin();
					// A pooled child got its map in addThreadSafe; the map is read before the pool
					// lookup and removed in either case.
					Map<String, String> dataMap = myTaskDataMap.get(uin);
					myTaskDataMap.remove(uin);
						
					int index = myPool.indexOf(child);
					// A child missing from the pool was already removed, for example by cancel or
					// remove; the warning is logged only when the composite is not cancelled.
					if (index == -1) {
						if (!myIsCancelled) {
							Log2.warn("CompositeTask.onChildFinish(), task not found in pool, task.name=" + child.getName() + ", this.name=" + getName() + ", this.cancelled=" + myIsCancelled + ", this.disposed=" + myIsDisposed);
						}
						return;
					}
									
					myPool.remove(index);
					myFinishedTaskCount++;
					// After cancel, finished children are counted, but neither a refill nor an
					// error is handled.
					if (myIsCancelled) {
						return;
					}
					// Without skipError, a failed child fails the composite; errorFinish then
					// reaches doFinish, which cancels the remaining pooled children.
					if (child.getError() != null && !dataMap.containsKey("skipError")) {
						errorFinish(child.getError());
            		} else {
            	        validatePool();
					}
				}
			};
			
	        if (myThread != Thread.currentThread()) {
	            if (myThreadController.isDisposed()) {
	            	cancel();
	            } else {
	            	myThreadController.post(handleChildFinish);
	            }
	        } else {
	        	handleChildFinish.run();
	        }
		}
	};
	
	
	
	/**
	 * Starts one entry from myStartQueue per run and defers the next run through the current
	 * thread's deferrer. After the last entry it calls validatePool, which covers the case where
	 * the started children have already finished.
	 */
	private Runnable processStartQueue = new Runnable() {

		@Override
		public void run()
		{
		    if (myStartQueue.size() == 0) return;
		
		    Task2 task = myStartQueue.remove(0);
		
		    boolean start = (!myIsWatcher && !task.isRunning() && !task.isFinished());
		    if (start) startPoolTask(task);
		
		    // A child that failed synchronously may have finished the composite, and then nothing
		    // more is started.
		    if (myIsFinished) {
		        return;
		    }
		    
		    if (myStartQueue.size() == 0) {
		    	validatePool();
		    } else {
		        if (myIsFinished) return;
		        // If the current thread has no controller, nothing is deferred and the remaining
		        // entries stay in myStartQueue.
		        ThreadController tc = ThreadManager.getCurrent();
		        if (tc != null) {
		        	tc.getDeferrer().defer(processStartQueue);
		        }
		    }
		}
	};
	
	
	/**
	 * In watcher mode the composite never starts children itself, starts itself when one is added,
	 * and unlinks each child from the tree when it finishes.
	 */
	public void setWatcher(boolean value) {
		myIsWatcher = value;
	}
	
	
	/**
	 * The flag gates the logging in addToPool; the timer, built on the first change, keeps logging
	 * the pool every two seconds through tickChildTracking.
	 */
	public void setDebugChildTracking(boolean value) {
		if (myIsDebugChildTracking == value) return;
		
		myIsDebugChildTracking = value;
		
		if (myDebugChildTrackTimer == null) {
			myDebugChildTrackTimer = new Timer(2 * 1000);
            myDebugChildTrackTimer.tickDispatcher.add(tickChildTracking);
            myDebugChildTrackTimer.start();
		}
	}
	
	
	private EventListener tickChildTracking = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			Log2.log("CompositeTask: " + CompositeTask.this + ", pool...");
			for (Task2 c: myPool) {
				Log2.log("child=" + c + ", finished=" + c.isFinished());
			}
		}
	};

	/**
	 * Each pooled child is listed indented, with its running state.
	 */
	public String toString() {
		String s = "CompositeTask, name=" + myName;
		if (myPool == null) {
			s += ", disposed";
		} else if (myPool.size() == 0) {
			s += ", no children";
		}  else {
			for (Task2 child: myPool) {
				s += StringUtil.indent("\nchild=" + child.toString() + ", running=" + child.isRunning());
			}
		}
		return s;
	}
}
