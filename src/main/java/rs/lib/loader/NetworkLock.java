package rs.lib.loader;

import android.support.annotation.MainThread;

import rs.lib.event.Signal;

/**
 * Global flag that blocks internet access for loaders;
 * listeners are notified when it changes.
 */
@MainThread
public class NetworkLock {

	public static Signal dispatcher = new Signal();

	private static Object lock = new Object();
	private static boolean internetAccessLocked = false;

	/**
	 * The dispatch happens outside the lock and only when the value actually changed, so listeners
	 * may call back into this class.
	 */
	public static void setInternetAccessLocked(boolean value) {
		synchronized(lock) {
			if (internetAccessLocked == value) {
				return;
			}

			internetAccessLocked = value;
		}

		dispatcher.dispatch(null);
	}

	public static boolean isInternetAccessLocked() {
		synchronized(lock) {
			return internetAccessLocked;
		}
	}

}
