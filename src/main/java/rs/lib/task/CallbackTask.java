package rs.lib.task;

/**
 * Runs the provided callback when the task starts.
 */
public class CallbackTask extends Task2 {
	
	/**
	 * Called from doStart(); the callback must finish the task, e.g. with done().
	 */
	public interface Callback2{
		void onStart(CallbackTask t);
	}

	public Callback2 callback;
	
	public CallbackTask() {
		this(null);
	}
	
	public CallbackTask(Callback2 cb) {
		callback = cb;
	}

	@Override
	protected void doStart() {
		if (callback != null) callback.onStart(this);
	}
}
