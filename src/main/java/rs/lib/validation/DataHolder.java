package rs.lib.validation;

import android.support.annotation.MainThread;

import rs.lib.AppContext;
import rs.lib.event.Event;
import rs.lib.event.Signal;
import rs.lib.thread.DeferredAction;

/** Holds data and validates it through a deferred action on the main thread. */
public class DataHolder<T> {
	/** Dispatched after each validation */
	public Signal onChange = new Signal();
	protected T myData;
	/** Deferred validation action */
	private DeferredAction myValidateAction;

	/** Create from initial data */
	public DataHolder(T data) {
		this.myData = data;
		// Field initializers run before the constructor body, so validate is already non-null
		// here.
		this.myValidateAction = new DeferredAction(validate, this+".validate()");
	}

	public DataHolder() {
		this(null);
	}

	public void dispose() {
		// After dispose, apply, cancel and invalidate throw NullPointerException.
		myValidateAction.release();
		myValidateAction = null;
	}

	/**
	 * Set data.
	 * 
	 * @note should be called from main thread
	 */
	@MainThread
	public void setData(T v) {
		if(Thread.currentThread()!=AppContext.getInstance().loader.getThread2()) throw new RuntimeException("Not main thread");
		// Storing data does not schedule validation. Call invalidate for that.
		myData = v;
	}

	/** Get data */
	public T getData() {
		return myData;	
	}

	/** Validates and notifies {@link #onChange} listeners */
	private Runnable validate = new Runnable() {
		public void run() {
			doValidate();
			// Listeners always receive a null event.
			onChange.dispatch((Event) null);
		}
	};
	
	/** Override to validate the data */
	protected void doValidate() {
	}
	
	/** Run a pending validation now */
	public void apply() {
		if(Thread.currentThread()!=AppContext.getInstance().loader.getThread2()) throw new RuntimeException("Not main thread");
		myValidateAction.flush();
	}

	/** Cancel a pending validation */
	public void cancel() {
		if(Thread.currentThread()!=AppContext.getInstance().loader.getThread2()) throw new RuntimeException("Not main thread");
		myValidateAction.enqueue();
	}

	/** Schedule a validation */
	public DataHolder invalidate() {
		if(Thread.currentThread()!=AppContext.getInstance().loader.getThread2()) throw new RuntimeException("Not main thread");
		// Returns this so that calls can be chained.
		myValidateAction.schedule();
		return this;
	}
}
