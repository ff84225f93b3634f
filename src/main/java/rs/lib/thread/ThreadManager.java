/*
 * Static registry that maps thread ids to their controllers, guarded by a single lock. A
 * controller must report its thread before registering, and a later registration for the same
 * thread replaces the earlier one. getCurrent returns null for a thread with no controller, which
 * DeferredAction handles by falling back to the main controller.
 */
package rs.lib.thread;

import java.util.HashMap;
import java.util.Map;

public class ThreadManager {
	private static Object lock = new Object();
	private static Map<Long, ThreadController> controllers = new HashMap<Long, ThreadController>();
		
	public static void register(ThreadController c) {
		synchronized(lock) {
			if (c.getThread2() == null)
				throw new RuntimeException("RsThreadManager.registerThreadController(), the thread is null");
			controllers.put(c.getThread2().getId(), c);
		}
	}
	
	public static void unregister(ThreadController c) {
		synchronized(lock) {
			if (c.getThread2() != null)
				controllers.remove(c.getThread2().getId());
		}
	}
	
	public static ThreadController getCurrent () {
		return get(Thread.currentThread());
	}
	
	public static ThreadController get(Thread t) {
		synchronized (lock) {
			return controllers.get(t.getId());
		}
	}
	
	/**
	 * Must be called on a thread with a registered controller; otherwise getCurrent yields null
	 * and the call throws NullPointerException.
	 */
	public static Deferrer getCurrentDeferrer() {
		return getCurrent().getDeferrer();
	}

}
