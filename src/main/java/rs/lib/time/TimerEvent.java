package rs.lib.time;

public abstract class TimerEvent {
	
	/**
	 * Milliseconds from addEvent until the event fires, not counting time the queue is paused.
	 */
	public long delay;
	
	/**
	 * Set by TimerQueue.addEvent on its pause-free clock.
	 */
	public long scheduledMillis;
    
    public TimerEvent(long delay) {
        this.delay = delay;
    }
    
    /**
     * @param isCancelled true when the event was removed or cleared before it fired
     */
    public abstract void run(boolean isCancelled);
    
}
