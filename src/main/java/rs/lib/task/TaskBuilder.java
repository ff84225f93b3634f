package rs.lib.task;

/**
 * Makes a fresh task each time; tasks cannot be reused once finished and disposed.
 */
public interface TaskBuilder {
	
	/**
	 * Build new Task instance.
	 */
	Task2 build();
}
