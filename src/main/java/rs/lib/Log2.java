/*
 * Writes each message to the Android log and, while logBufferEnabled is set, into a bounded text
 * buffer. Error-level calls also dispatch on the shared error signal, and when throwOnError is set
 * they throw afterwards. Most public methods are aliases that funnel into write, the tagged format
 * path or error, so each name of a level behaves the same. The static flags and counters are plain
 * public fields: this class reads only throwOnError, logBufferEnabled and the thread counters, and
 * the rest are held for other code to read.
 */
package rs.lib;

import android.opengl.GLES20;
import android.util.Log;

import java.util.Map;

import rs.lib.event.Signal;
import rs.lib.event.ValueEvent;
import rs.lib.util.CoreUtil;

/**
 * Application log and the debug switches that the whole program reads.
 * Every error is also dispatched on the error signal, as a ValueEvent of type "error" holding the message.
 */
public class Log2 {
	/**
	 * Every line goes to the Android log under this single tag; the tag arguments of the methods
	 * below are put into the message text instead.
	 */
	public static final String TAG = "rs";

	// build flags
	public static boolean isDebug = false;
	public static boolean isBeta = false;
	public static boolean isTest = false;
	public static boolean isTestMode = false;
	public static boolean isEmbedded = false;
	public static boolean isRobot = false;
	public static boolean isScreenshotMode = false;
	public static boolean isStrict = false;
	public static boolean isVerbose = false;
	public static boolean isEnabled = false;
	public static boolean isLayoutDebug = false;
	public static boolean isStoreShotsEnabled = false;
	public static boolean isBackgroundNetworkingAllowed = true;
	public static boolean DEBUG = false;
	public static boolean DEBUG_BUILD = false;
	public static boolean VERBOSE = false;
	public static boolean ENABLED = false;
	public static boolean debug = false;
	public static boolean debugMode = false;
	public static boolean debugEnabled = false;
	public static boolean debugSettingsEnabled = false;
	public static boolean debugLayout = false;
	public static boolean devMode = false;
	public static boolean enabled = false;
	public static boolean test = false;
	public static boolean testMode = false;
	public static boolean strict = false;
	public static boolean strictMode = false;
	/**
	 * When set, error() throws a RuntimeException only after the message has been logged and
	 * dispatched, so error listeners still hear it.
	 */
	public static boolean throwOnError = false;
	public static boolean verbose = false;
	public static boolean v = false;
	public static boolean profile = false;
	public static boolean allFeatures = false;

	// tracing
	public static boolean traceEvents = false;
	public static boolean traceTasks = false;
	public static boolean traceThreads = false;
	public static boolean traceRequests = false;
	public static boolean traceWidgets = false;
	public static boolean trackTimeFormat = false;
	public static boolean glTrace = false;
	public static int glLogLevel = 0;

	// debug switches of the scene and the screens
	public static boolean helperMode = false;
	public static boolean panelMode = false;
	public static boolean simpleMode = false;
	public static boolean extraTopSpace = false;
	public static boolean hideToolbar = false;
	public static boolean overlayVisible = false;
	public static boolean opaqueUiDisabled = false;
	public static boolean useNewPalette = false;
	public static boolean touchEnabled = false;
	public static boolean storeShots = false;
	public static boolean videoCapture = false;
	public static boolean noAutoUpdate = false;
	public static boolean noLiveBlink = false;
	public static boolean suppressThunder = false;
	public static boolean hidePrecipitation = false;
	public static boolean disablePlanes = false;
	public static boolean disableFlights = false;
	public static boolean animationDisabled = false;
	public static boolean autoStartScene = false;
	public static boolean keepGlRunning = false;
	public static boolean preserveGlContext = false;
	public static boolean forcePreload = false;
	public static boolean dynamicLocale = false;
	public static boolean exitConfirmed = false;
	public static int viewWidth = -1;
	public static int viewHeight = -1;
	public static float debugTimeScrollHours = Float.NaN;

	// time scales: 1 is real time, 2 runs twice as slow
	public static float timeScale = 1;
	public static float timeFactor = 1;
	public static float timeDivider = 1;
	public static float speedDivider = 1;
	public static float speedDivisor = 1;
	public static float speedScale = 1;
	public static float fpsDivisor = 1;
	public static float frameRate = 1;
	public static double msPerUnit = 1;
	public static double TIME_UNIT = 1;

	// thread and task counters
	public static int threadCount = 0;
	public static int runningThreadCount = 0;
	public static int totalThreadCount = 0;
	public static int runningThreads = 0;
	public static int totalThreads = 0;
	public static int runningDownloadThreadCount = 0;
	public static int totalDownloadThreadCount = 0;
	public static int activeTaskCount = 0;

	// the last lines of the log, kept while logBufferEnabled is set
	public static boolean logBufferEnabled = false;
	/**
	 * Shared with Log.buffer; write locks on this object, so code reading it directly should take
	 * the same lock.
	 */
	public static StringBuilder logBuffer = new StringBuilder();
	/**
	 * A snapshot of logBuffer, replaced after each buffered write so that readers need no lock.
	 */
	public static String logText = "";
	private static final int LOG_BUFFER_SIZE = 20000;

	/**
	 * A single signal for the whole process; every error call, whichever alias it comes through,
	 * dispatches on it.
	 */
	private static final Signal errorSignal = new Signal();

	public static Signal getErrorSignal() {
		return errorSignal;
	}

	private static void write(int priority, String message) {
		// A null message is logged as the text "null" rather than failing in Log.println.
		if (message == null) message = "null";
		Log.println(priority, TAG, message);
		if (logBufferEnabled) {
			synchronized (logBuffer) {
				logBuffer.append(message).append('\n');
				// Trims from the front to keep only the newest LOG_BUFFER_SIZE characters. At
				// length 20050 the first 50 are deleted, which can cut the oldest line in half.
				if (logBuffer.length() > LOG_BUFFER_SIZE) logBuffer.delete(0, logBuffer.length() - LOG_BUFFER_SIZE);
				logText = logBuffer.toString();
			}
		}
	}

	/**
	 * Returns the template unchanged when there are no arguments, so a literal '%' in a plain
	 * message is never parsed. It also returns it unchanged when String.format throws on a bad
	 * pattern, so the message is still logged.
	 */
	private static String format(String template, Object... args) {
		if (args == null || args.length == 0) return template;
		try {
			return String.format(template, args);
		} catch (RuntimeException e) {
			return template;
		}
	}

	private static String text(Throwable e) {
		// The exception's own toString line comes first, then its stack trace.
		return e == null ? "null" : e.toString() + "\n" + CoreUtil.stackTraceToString(e);
	}

	public static void log(String message) {
		write(Log.INFO, message);
	}

	public static void log(Throwable e) {
		write(Log.INFO, text(e));
	}

	public static void log(String message, Throwable e) {
		write(Log.INFO, message + "\n" + text(e));
	}

	public static void log(String tag, String message) {
		write(Log.INFO, tag + ": " + message);
	}

	public static void log(String tag, String template, Object... args) {
		write(Log.INFO, tag + ": " + format(template, args));
	}

	/**
	 * These aliases all take the same path as log(tag, template, args): INFO level, prefixed with
	 * "tag: ".
	 */
	public static void logf(String tag, String template, Object... args) {
		log(tag, template, args);
	}

	public static void logFormat(String tag, String template, Object... args) {
		log(tag, template, args);
	}

	public static void logFormatted(String tag, String template, Object... args) {
		log(tag, template, args);
	}

	public static void logWithTag(String tag, String template, Object... args) {
		log(tag, template, args);
	}

	public static void logTagged(String tag, String template, Object... args) {
		log(tag, template, args);
	}

	public static void logValue(String name, String value) {
		log(name, value);
	}

	public static void print(String message) {
		log(message);
	}

	public static void debug(String message) {
		write(Log.DEBUG, message);
	}

	public static void d(String message) {
		debug(message);
	}

	public static void info(String message) {
		write(Log.INFO, message);
	}

	public static void info(String tag, String template, Object... args) {
		write(Log.INFO, tag + ": " + format(template, args));
	}

	/**
	 * Despite the name, this goes through error, so it is dispatched and may throw.
	 */
	public static void severe(String message, String details) {
		error(message, details);
	}

	public static void warn(String message) {
		write(Log.WARN, message);
	}

	public static void warn(String message, String details) {
		// Warnings join message and details with a newline but are never dispatched on the error
		// signal.
		write(Log.WARN, message + "\n" + details);
	}

	public static void warning(String message) {
		warn(message);
	}

	public static void warning(String message, String details) {
		warn(message, details);
	}

	public static void warnWithDetails(String message, String details) {
		warn(message, details);
	}

	/**
	 * The order matters: the message is logged, then listeners run, then the method may throw. A
	 * listener therefore sees each error even when throwOnError is set.
	 */
	public static void error(String message) {
		write(Log.ERROR, message);
		errorSignal.dispatch(new ValueEvent("error", message));
		if (throwOnError) throw new RuntimeException(message);
	}

	public static void error(String message, String details) {
		error(message + "\n" + details);
	}

	public static void error(String message, Throwable e) {
		error(message + "\n" + text(e));
	}

	public static void error(Throwable e) {
		error(text(e));
	}

	public static void e(String message) {
		error(message);
	}

	public static void severe(String message) {
		error(message);
	}

	public static void severeTagged(String tag, String message) {
		error(tag + ": " + message);
	}

	public static void logError(String message) {
		error(message);
	}

	public static void logError(String message, String details) {
		error(message, details);
	}

	public static void logError(String message, Throwable e) {
		error(message, e);
	}

	public static void logError(Throwable e) {
		error(e);
	}

	public static void logException(Throwable e) {
		error(e);
	}

	public static void logException(String message, Throwable e) {
		error(message, e);
	}

	public static void exception(Throwable e) {
		error(e);
	}

	public static void reportError() {
		// Logs the caller's current stack as an error, so it is dispatched too.
		error("error at\n" + stackTrace());
	}

	public static void reportError(String message, String details) {
		error(message, details);
	}

	public static String stackTrace() {
		return CoreUtil.currentStackTrace();
	}

	public static void trace() {
		debug(stackTrace());
	}

	public static void trace(String message) {
		debug(message + "\n" + stackTrace());
	}

	public static void logStackTrace() {
		warn(stackTrace());
	}

	public static void checkGlError(String operation) {
		int error;
		// Loops until GL_NO_ERROR because GL can hold several error flags at once. Each flag goes
		// through error(), so with throwOnError set the first one throws and the loop stops.
		while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
			error(operation + ", glError " + error);
		}
	}

	/**
	 * Entries come in the map's own iteration order, separated by ", ". A null map gives "null"
	 * and an empty one gives "".
	 */
	public static String mapToString(Map<?, ?> map) {
		if (map == null) return "null";
		StringBuilder b = new StringBuilder();
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			if (b.length() != 0) b.append(", ");
			b.append(entry.getKey()).append('=').append(entry.getValue());
		}
		return b.toString();
	}

	public static String memoryInfo() {
		Runtime runtime = Runtime.getRuntime();
		long used = runtime.totalMemory() - runtime.freeMemory();
		// Shifting by 20 turns bytes into whole megabytes, rounding down: 1.5 MB shows as 1.
		return "memory used=" + (used >> 20) + "MB, max=" + (runtime.maxMemory() >> 20) + "MB";
	}

	public static String getThreadsInfo() {
		// The running and total counts are the static counters as other code left them;
		// Thread.activeCount is read live.
		return "threads running=" + runningThreadCount + ", total=" + totalThreadCount + ", active=" + Thread.activeCount();
	}

	public static String getDebugInfo() {
		return memoryInfo() + "\n" + getThreadsInfo();
	}
}
