/*
 * Pairs a queued runnable with an optional name and a cancel flag that Deferrer checks just before
 * running the runnable.
 */
package rs.lib.thread;

class DeferrerEntry {
	private final Runnable task;
	private boolean cancelled = false;
	public final String name;
		
	DeferrerEntry(Runnable task, String name) {
		this.task = task;
		this.name= name;
	}
	
	public boolean isCancelled() {
		return cancelled;
	}
	
	public void setCancelled(boolean value) {
		cancelled = value;
	}

	public Runnable getTask() {
		return task;
	}
}
