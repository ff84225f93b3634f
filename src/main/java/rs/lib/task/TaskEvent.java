/*
 * Event passed through task signals. It carries progress units, an optional error callback used to
 * retry or give up, a handled flag that lets listeners stop a task's default finishing, and an
 * explicit target that overrides the base Event target.
 */
package rs.lib.task;

import rs.lib.event.Event;

public class TaskEvent extends Event {

	public interface ErrorCallback {
		void handle(Exception e, boolean retry);

		/**
		 * Both call and retry forward to handle with the same arguments.
		 */
		default void call(Exception e, boolean retry) {
			handle(e, retry);
		}

		default void retry(Exception e, boolean retry) {
			handle(e, retry);
		}
	}
	
	public int units = 0;
	public int totalUnits = 0;
	
	public ErrorCallback errorCallback = null;
	
	private boolean handled = false;
	private Object target;
	
	@Override
	public Object clone() {
		return copy();
	}
	
	

	public TaskEvent(String type) {
		super(type);
	}
	
	
	/**
	 * Copies the type, units, totalUnits and errorCallback; the target and the handled flag start
	 * fresh.
	 */
	public Event copy()
	{
		TaskEvent e = new TaskEvent(getType());
		if (units != 0) e.units = units;
		if (totalUnits != 0) e.totalUnits = totalUnits;
		if (errorCallback != null) e.errorCallback = errorCallback;
		return e;
	}
	
	
	public Task2 getTask() {
		return (Task2) getTarget();
	}
	
	
	/**
	 * Marks the event handled, so that the task's default handling is skipped.
	 */
	public void consume() {
		markHandled();
	}

	public void markHandled() {
		handled = true;
	}
	
	
	public boolean isHandled() {
		return handled;
	}
	
	
	@Override
	public void setTarget(Object target) {
		this.target = target;
	}



	@Override
	public Object getTarget() {
		// Falls back to the base Event target when none has been set here.
		return target == null ? super.getTarget() : target;
	}
}
