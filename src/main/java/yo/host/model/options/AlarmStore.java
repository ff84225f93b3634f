/*
 * Keeps alarms and alarm instances as JSON objects keyed by decimal id under the "alarmClock" node
 * of the options JSON. The counters "nextAlarmId" and "nextAlarmInstanceId" hand out the ids.
 * Every public method wraps its work in a ResultTask and passes it to runOnMainThread, so all
 * access to that tree happens on the main thread while the caller waits. getAlarmClockJson is
 * itself called from inside tasks, and there it already runs on the main thread and so executes
 * inline. Writes, and any node fetch with doCreate set, end by invalidating the main-thread
 * Options instance.
 */
package yo.host.model.options;

import android.os.ConditionVariable;

import org.json.JSONArray;
import org.json.JSONObject;

import rs.lib.AppContext;
import rs.lib.json.JsonUtil;

public class AlarmStore {

	/**
	 * doCreate is passed to both lookups, and the task invalidates the options only when it is
	 * true.
	 */
	public static JSONArray getAlarmInstances(boolean doCreate) {
		ResultTask<JSONArray> task = new ResultTask<JSONArray>() {
			@Override
			public void run() {
				this.result = JsonUtil.getObjectValues(getAlarmClockJson(doCreate), "alarm_instances", doCreate);
				if (doCreate) Options.getMainThreadInstance().invalidate();
			}
		};
		runOnMainThread(task);
		return task.getResult();
	}
	
	public static JSONArray getAlarms(boolean doCreate) {
		ResultTask<JSONArray> task = new ResultTask<JSONArray>() {
			@Override
			public void run() {
				this.result = JsonUtil.getObjectValues(getAlarmClockJson(doCreate), "alarms", doCreate);
				if (doCreate) Options.getMainThreadInstance().invalidate();
			}
		};
		runOnMainThread(task);
		return task.getResult();
	}
	
	private static JSONObject getAlarmClockJson(boolean doCreate) {
		ResultTask<JSONObject> task = new ResultTask<JSONObject>() {
			@Override
			public void run() {
				this.result = JsonUtil.getObject(Options.getInstanceFor(doCreate).getJson(), "alarmClock", doCreate);
				if (doCreate) Options.getMainThreadInstance().invalidate();
			}
		};
		runOnMainThread(task);
		return task.getResult();
	}
	
	/**
	 * Fetches alarmClock with doCreate true, so even this read invalidates the options. The value
	 * at a path such as "alarms/7" is cast to JSONObject, which throws ClassCastException for any
	 * other type.
	 */
	public static JSONObject getAlarm(final long id) {
		ResultTask<JSONObject> task = new ResultTask<JSONObject>() {
			@Override
			public void run() {
				this.result = (JSONObject)JsonUtil.getValue(getAlarmClockJson(true), "alarms/" + Long.toString(id));
			}
		};
		runOnMainThread(task);
		return task.getResult();
	}
	
	public static JSONObject getAlarmInstance(final long id) {
		ResultTask<JSONObject> task = new ResultTask<JSONObject>() {
			@Override
			public void run() {
				this.result = (JSONObject)JsonUtil.getValue(getAlarmClockJson(true), "alarm_instances/" + Long.toString(id));
			}
		};
		runOnMainThread(task);
		return task.getResult();
	}
	
	/**
	 * The counter read, the store and the increment all happen in one task run on the main thread.
	 * Example: with no "nextAlarmId" stored yet, the alarm is stored under key "1", the counter
	 * becomes 2 and 1 is returned.
	 */
	public static long addAlarm(final JSONObject alarmJson) {
		ResultTask<Long> task = new ResultTask<Long>() {
			@Override
			public void run() {
				long id = JsonUtil.getLong(getAlarmClockJson(true), "nextAlarmId", 1);
				JSONObject alarms = JsonUtil.getObject(getAlarmClockJson(true), "alarms", true);
				JsonUtil.putObject(alarms, Long.toString(id), alarmJson);
				JsonUtil.putLong(getAlarmClockJson(true), "nextAlarmId", id + 1);
				Options.getMainThreadInstance().invalidate();
				this.result = id;
			}
		};
		runOnMainThread(task);
		return task.getResult();
	}
	
	/**
	 * The task sets no result; the method returns the constant 1 once the write has run.
	 */
	public static int updateAlarm(final long id, final JSONObject alarmJson) {
		ResultTask<JSONObject> task = new ResultTask<JSONObject>() {
			@Override
			public void run() {
				JSONObject json = getAlarmClockJson(true);
				JSONObject alarms = JsonUtil.getObject(json, "alarms", true);
				JsonUtil.putObject(alarms, Long.toString(id), alarmJson);
				Options.getMainThreadInstance().invalidate();
			}
		};
		runOnMainThread(task);
		return 1;
	}
	
	/**
	 * Reads the counter without advancing it, so this is the id addAlarm hands out next, or 1
	 * before any alarm was added.
	 */
	public static long getNextAlarmId() {
		ResultTask<Long> task = new ResultTask<Long>() {
			@Override
			public void run() {
				JSONObject json = getAlarmClockJson(true);
				long id = JsonUtil.getLong(json, "nextAlarmId", 1);
				this.result = id;
			}
		};
		runOnMainThread(task);
		return task.getResult();
	}
	
	/**
	 * Same scheme as addAlarm but with its own counter, so alarm ids and instance ids are numbered
	 * independently.
	 */
	public static long addAlarmInstance(final JSONObject instanceJson) {
		ResultTask<Long> task = new ResultTask<Long>() {
			@Override
			public void run() {
				JSONObject json = getAlarmClockJson(true);
				long id = JsonUtil.getLong(json, "nextAlarmInstanceId", 1);
				JSONObject alarms = JsonUtil.getObject(json, "alarm_instances", true);
				JsonUtil.putObject(alarms, Long.toString(id), instanceJson);
				JsonUtil.putLong(json, "nextAlarmInstanceId", id + 1);
				Options.getMainThreadInstance().invalidate();
				this.result = id;
			}
		};
		runOnMainThread(task);
		return task.getResult();
	}
	
	public static int updateAlarmInstance(final long id, final JSONObject alarmInstanceJson) {
		ResultTask<JSONArray> task = new ResultTask<JSONArray>() {
			@Override
			public void run() {
				JSONObject json = getAlarmClockJson(true);
				JSONObject alarmInstances = JsonUtil.getObject(json, "alarm_instances", true);
				JsonUtil.putObject(alarmInstances, Long.toString(id), alarmInstanceJson);
				Options.getMainThreadInstance().invalidate();
			}
		};
		runOnMainThread(task);
		return 1;
	}
	
	public static long getNextAlarmInstanceId() {
		ResultTask<Long> task = new ResultTask<Long>() {
			@Override
			public void run() {
				JSONObject json = getAlarmClockJson(true);
				long id = JsonUtil.getLong(json, "nextAlarmInstanceId", 1);
				this.result = id;
			}
		};
		runOnMainThread(task);
		return task.getResult();
	}

	/**
	 * The returned 1 does not depend on whether the id was present.
	 */
	public static int removeAlarm(final long id) {
		ResultTask<Integer> task = new ResultTask<Integer>() {
			@Override
			public void run() {
				JSONObject json = getAlarmClockJson(true);
				JSONObject alarms = JsonUtil.getObject(json, "alarms", true);
				JsonUtil.removeByPath(alarms, Long.toString(id));
				Options.getMainThreadInstance().invalidate();
			}
		};
		runOnMainThread(task);
		return 1;
	}
	
	public static int removeAlarmInstance(final long id) {
		ResultTask<Integer> task = new ResultTask<Integer>() {
			@Override
			public void run() {
				JSONObject json = getAlarmClockJson(true);
				JSONObject alarms = JsonUtil.getObject(json, "alarm_instances", true);
				JsonUtil.removeByPath(alarms, Long.toString(id));
				Options.getMainThreadInstance().invalidate();
			}
		};
		runOnMainThread(task);
		return 1;
	}

	
	private static boolean isMainThread() {
		Thread mainThread = AppContext.getInstance().mainThreadController.getThread();
		Thread currentThread = Thread.currentThread();
		return mainThread == currentThread;
	}
	
	// Runs the task on the main thread, blocking the calling thread until it has finished.
	private static void runOnMainThread(final ResultTask task) {
		// Running inline here is required: posting and then blocking on the main thread would wait
		// for a runnable that can only run on that same blocked thread.
		if (isMainThread()) {
			task.run();
		}
		else {
			// The variable starts closed, and block() returns only after the posted runnable has
			// run the task and opened it, so getResult then reads what the task set.
			final ConditionVariable done = new ConditionVariable();
			AppContext.getInstance().mainThreadController.post(new Runnable() {
				@Override
				public void run() {
					task.run();
					done.open();
				}
			});
			done.block();
		}
	}
	
	private static abstract class ResultTask<T> implements Runnable {
		protected T result;
		
		public T getResult() {
			return result;
		}
	}
	
}
