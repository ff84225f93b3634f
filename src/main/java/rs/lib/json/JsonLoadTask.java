/*
 * Downloads a URL, decodes the bytes as UTF-8, and parses them into a JSONObject or JSONArray
 * before finishing the task. load() creates a URLLoader unless one was injected, registers
 * progress, IO-error and completion listeners, and starts the request only for a loader it created
 * itself. Progress is forwarded to progress(). IO errors and parse failures end in errorFinish. A
 * successful parse goes to doJsonComplete, and doFinish detaches the listeners and drops the
 * loader.
 */
package rs.lib.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Log2;
import rs.lib.RsError;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.loader.LoaderEvent;
import rs.lib.loader.URLLoader;
import rs.lib.locale.RsLocale;
import rs.lib.task.Task2;
import rs.lib.task.TaskEvent;

public class JsonLoadTask extends Task2 {

	protected URLLoader myLoader;
	/**
	 * Holds a JSONObject or a JSONArray depending on the payload; getJson and getJsonArray cast
	 * it, so calling the wrong getter throws ClassCastException.
	 */
	protected Object myJson;
	protected String myUrl;
	public static final String DOWNLOAD_ERROR_NAME = "DownloadError";
	public static final String SERVER_SIDE_ERROR_NAME = "ServerSideError";

	
	
	
	
	public JsonLoadTask(String urlString) {
		super();
		myUrl = urlString;
	}
	
	
	@Override
	protected void doStart() {
		load();
	}
	
	
	@Override
	protected void doFinish(TaskEvent event) {
		removeListeners();
		myLoader = null;
	}
	
	
	@Override
	protected void doCancel() {
		myLoader.cancel();
	}
	
	
	private void load() {
		// An injected loader (see setLoader) is only listened to; whoever injected it starts the
		// load.
		boolean injectedLoader = myLoader != null; 
		if (!injectedLoader) {
			if (myUrl == null) Log2.warn("XmlLoadTask.doStart(), myUrlRequest missing");
			myLoader = new URLLoader();
		}
		
		addListeners();
		if (!injectedLoader) {
			// Parameters are appended with '&', so myUrl is expected to already carry a query
			// string.
			String urlString = myUrl + "&output=json&format=2";
			myLoader.load(urlString);
		}
	}
	
	
	private void addListeners () {
		myLoader.addEventListener("onLoaderProgress", onProgressEventListener);
		myLoader.addEventListener("onLoaderIOError", onIOEventListener);
		myLoader.addEventListener("onLoaderComplete", onCompleteEventListener);
	}
	
	
	private void removeListeners () {
		myLoader.removeEventListener("onLoaderProgress", onProgressEventListener);
		myLoader.removeEventListener("onLoaderIOError", onIOEventListener);
		myLoader.removeEventListener("onLoaderComplete", onCompleteEventListener);
	}
	
	
	private EventListener onProgressEventListener = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			LoaderEvent loaderEvent = (LoaderEvent)event;
			JsonLoadTask.this.progress(loaderEvent.getBytesLoaded(), loaderEvent.getTotalBytes());
		}
	};
	
	private EventListener onIOEventListener = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			LoaderEvent loaderEvent = (LoaderEvent)event;
			String title = loaderEvent.getError().getClass().getName();
			RsError error = new RsError(title, RsLocale.translate("Update error"));
			errorFinish(error);
			}
	};
	
	private EventListener onCompleteEventListener = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			// Completion that arrives after the task has already finished is ignored.
			if (myIsFinished) {
				return;
			}
			long time = System.currentTimeMillis();
			byte[] bytes = myLoader.getData();
			Exception error = null;
			try {
				String s = new String(bytes, "UTF-8");
				// The first bracket decides the type. For [{"a":1}], '[' is at 0 and '{' is at 1,
				// giving a JSONArray; for {"a":[1]}, '{' comes first, giving a JSONObject. Text
				// with no '{' is parsed as an array.
				int squareIndex = s.indexOf("[");
				int curlyIndex = s.indexOf("{");
				if (curlyIndex != -1 && (squareIndex == -1 || squareIndex >= curlyIndex))
					myJson = new JSONObject(s);
				else
					myJson = new JSONArray(s);
			} catch(OutOfMemoryError e) {
				// Running out of memory while decoding or parsing is rethrown with the URL and
				// memory info instead of finishing the task.
				String msg = "url=" + myUrl + "\n" + Log2.memoryInfo() + "\nCaused by\n" + e.toString();
				throw new RuntimeException(msg);
			} catch (Exception e) {
				error = e;
			}
			long duration = System.currentTimeMillis() - time;

			if (Log2.debugEnabled) {
				Log2.debug("json parsed, ms=" + duration + ", path: " + myUrl);
			}
			if (error != null) {
				// The exception class name becomes the error title, and the message is the
				// translated generic update error.
				String title = error.getClass().getName(); 
				RsError rsError = new RsError(title, RsLocale.translate("Update error"));
				errorFinish(rsError);
			}
			else doJsonComplete(myJson);
		}
		
		
	};

	
	/**
	 * Receives the parsed JSONObject or JSONArray; subclasses can override it to use the result,
	 * and the default just completes the task.
	 */
	protected void doJsonComplete(Object json) {
		done();
		
	}
	
	
	
	@Override
	protected void doRetry() {
		// Without a URL there is nothing to reload, so the task is cancelled. Otherwise the
		// previous error is cleared and load() runs again, reusing myLoader if one is still set.
		if (myUrl == null) {
			Log2.warn("XmlLoadTask.retry(), URLRequest missing, the task will be cancelled");
			cancel();
		}
		else {
			myError = null;
			load();
		}
	}



	
	/**
	 * Returns a generic translated RsError when the response has an "error" key, and null
	 * otherwise; a null json throws.
	 */
	protected RsError findServerSideError(JSONObject json) {
		if (json == null) throw new RuntimeException("json is null, url=" + myUrl);
			RsError error = null;
			String s = null;
			String text = null;
			if (json.has("error")) {
				JSONObject errorJson = null;
				try {
					errorJson = json.getJSONObject("error");
				} catch (JSONException e) {
					Log2.logException(e);
				}
				// If "error" is not an object, errorJson stays null and getString returns null, so
				// the error is still reported but nothing is truncated.
				text = JsonUtil.getString(errorJson, "$t");
				if (text != null) {
					// Error text longer than 2000 characters is cut to 2000 and stored under
					// "text" in the error object, leaving "$t" unchanged.
					int max = 2000;
					if (text.length() > max) {
						Log2.warn("Too many characters in the error text");
						JsonUtil.putString(errorJson, "text", text.substring(0, max));
					}
				}
				s = RsLocale.translate("Update error");
				error = new RsError("error", s);
			}
		return error;
	}


	public void setLoader (URLLoader value) {
		myLoader = value;
	}

	
	
	public JSONObject getJson() {
		return (JSONObject)myJson;
	}
	
	
	public JSONArray getJsonArray() {
		return (JSONArray)myJson;
	}
	
	
	public String getUrl() {
		return myUrl;
	}

}
