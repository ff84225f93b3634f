/*
 * Event of type "newTask" carrying the child task that a CompositeTask has just started.
 */
package rs.lib.task;

public class NewTaskEvent extends TaskEvent {
	
	private Task2 task;

	public NewTaskEvent(Task2 task) {
		super("newTask");
		this.task = task;
	}
	
	@Override
	public Task2 getTask() {
		return task;
	}

}
