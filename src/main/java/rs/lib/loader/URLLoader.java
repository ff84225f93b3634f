/*
 * Downloads a URL into an in-memory byte array on a new thread started by each load call. It
 * reports start, progress, completion and errors as LoaderEvents dispatched through the
 * ThreadController captured when the loader was constructed. The task checks NetworkLock, runs the
 * request on the shared OkHttp client, then copies the body in 4096-byte chunks while updating
 * bytesLoaded. getData stays null until the whole body has been read. Log2 counters record how
 * many download threads were started and how many are running.
 */
package rs.lib.loader;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import rs.lib.Log2;
import rs.lib.RsError;
import rs.lib.event.EventDispatcher;
import rs.lib.thread.ThreadController;
import rs.lib.thread.ThreadManager;
import rs.lib.util.CoreUtil;

public class URLLoader extends EventDispatcher {

	private String url;

	private int bytesLoaded;
	private int totalBytes;
	private byte[] data;

	/**
	 * Shared by every URLLoader and by OkHttpUtil. It is built once, with 10-second connect, read
	 * and write timeouts.
	 */
	private static OkHttpClient client;

	static {
		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		builder
				.connectTimeout(10, TimeUnit.SECONDS)
				.readTimeout(10, TimeUnit.SECONDS)
				.writeTimeout(10, TimeUnit.SECONDS);
		client = builder.build();
	}

	public static OkHttpClient getClient() {
		return client;
	}

	public URLLoader() {
	}

	/**
	 * The URL is stored in a field that the task reads later. Calling load again on the same
	 * instance before the first task builds its request changes which URL that task fetches.
	 */
	public void load(String url) {

		Log2.log("URLLoader.load(), url=" + url);

		this.url = url;

		++Log2.totalThreadCount;
		++Log2.runningThreadCount;

		try {
			new Thread(loadTask).start();

		} catch (OutOfMemoryError e) {
			// Thread.start can fail with OutOfMemoryError when no more threads can be created. It
			// is rethrown as a RuntimeException that carries the thread counters and debug info
			// for diagnosis.
			throw new RuntimeException("Looks like too many download threads, running=" + Log2.runningThreadCount + ", total=" + Log2.totalThreadCount + "\n" + Log2.getDebugInfo() + "\ncaused by " + CoreUtil.stackTraceToString(e));
		}
	}

	public void cancel() {
		// Cancellation is not supported.
	}

	public byte[] getData() {
		return data;
	}

	private void copyStream(InputStream input, OutputStream output) throws IOException {

		byte data[] = new byte[4096];
		int count;

		// Each chunk triggers one progress event. For a 10000-byte body where every read fills the
		// buffer, events report 4096, 8192 and 10000 bytes.
		while ((count = input.read(data)) != -1) {
			bytesLoaded += count;
			output.write(data, 0, count);

			// publishing the progress....
			dispatchEvent(new LoaderEvent(LoaderEvent.ON_PROGRESS, bytesLoaded, totalBytes), eventHandler);
		}
	}

	private Runnable loadTask = new Runnable() {


		@Override
		public void run() {

			// ON_START is sent before the lock check, so even a blocked load produces a start
			// event followed by an error.
			dispatchEvent(new LoaderEvent(LoaderEvent.ON_START), eventHandler);

			// A locked network fails the load right away without making any request.
			if (NetworkLock.isInternetAccessLocked()) {
				dispatchError(new RsError("internetAccessLocked", "Update error"));
				return;
			}

			Request.Builder requestBuilder = new Request.Builder();
			requestBuilder.url(url);

			Request request = requestBuilder.build();
			Response response;


			try {

				// execute blocks this worker thread until headers arrive or a timeout fires.
				// Failures reach the catch blocks below and become ON_ERROR events.
				response = client.newCall(request).execute();
				if (response == null) {
					logDebug("response null");
					RsError error = new RsError("error", "response null");
					dispatchEvent(new LoaderEvent(LoaderEvent.ON_ERROR, error), eventHandler);
					return;
				}

				readResponse(response);

			} catch (SocketTimeoutException e) {
				Log2.log("timeout error...\n" + e);
				dispatchEvent(new LoaderEvent(LoaderEvent.ON_ERROR, new RsError(e)), eventHandler);

			} catch (IOException e) {
				logDebug("error=%s", e);
				dispatchEvent(new LoaderEvent(LoaderEvent.ON_ERROR, new RsError(e)), eventHandler);

			} catch (Exception e) {
				logDebug("error=%s", e);
				dispatchEvent(new LoaderEvent(LoaderEvent.ON_ERROR, new RsError(e)), eventHandler);

			}

			--Log2.runningThreadCount;

		}

		private void readResponse(Response response) {

			BufferedInputStream in = null;
			ByteArrayOutputStream out = null;

			try {
				int code = response.code();
				boolean successful = response.isSuccessful();

				logDebug("response code=%d, successful=%b", code, successful);

				// Non-2xx responses are reported as errors and their body is never read.
				if (!successful) {
					Exception e = new Exception("Http error: code=" + code);
					dispatchError(e);
					return;
				}

				long contentLength = response.body().contentLength();

				logDebug("response contentLength=%d", contentLength);

				// contentLength is -1 when the server sends no length, so the total in progress
				// events can be -1.
				totalBytes = (int) contentLength;
				in = new BufferedInputStream(response.body().byteStream());

				out = new ByteArrayOutputStream();

				copyStream(in, out);

				// data is assigned before ON_COMPLETE is dispatched, so complete handlers can read
				// getData.
				data = out.toByteArray();

				logDebug("reading response data finished");
				dispatchEvent(new LoaderEvent(LoaderEvent.ON_COMPLETE), eventHandler);
			} catch (IOException e) {
				logDebug("handle response error=%s", e);
				dispatchEvent(new LoaderEvent(LoaderEvent.ON_ERROR, new RsError(e)), eventHandler);
			} finally {
				// close streams
				if (in != null) try {
					in.close();
				} catch (IOException ignore) {
				}
				if (out != null) try {
					out.close();
				} catch (IOException ignore) {
				}
			}

		}

		private void dispatchError(Exception e) {
			dispatchEvent(new LoaderEvent(LoaderEvent.ON_ERROR, new RsError(e)), eventHandler);
		}

		// The body is empty, so the task's debug messages are discarded.
		@SuppressWarnings("unused")
		private void logDebug(String format, Object... args) {
		}
	};

	/**
	 * Captured during construction on the thread that creates the loader. All events from the
	 * worker thread are dispatched through this controller.
	 */
	private final ThreadController eventHandler = ThreadManager.getCurrent();

}
