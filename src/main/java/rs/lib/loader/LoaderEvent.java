/*
 * Event for loader progress and outcome: start, progress with byte counts, completion or an error.
 * Each constructor fills only the fields its event type uses, so the byte counts stay 0 and the
 * error stays null otherwise.
 */
package rs.lib.loader;

import rs.lib.RsError;
import rs.lib.event.Event;

public class LoaderEvent extends Event {

	public static final String ON_PROGRESS = "onLoaderProgress";
	public static final String ON_COMPLETE = "onLoaderComplete";
	public static final String ON_ERROR = "onLoaderIOError";
	public static final String ON_START = "onLoaderStart";

	private int totalBytes;
	private int bytesLoaded;
	private RsError error;

	public LoaderEvent(String type) {
		super(type);
	}

	/**
	 * progress is the running count of bytes read. URLLoader casts total from the response content
	 * length, so it is -1 when that length is unknown.
	 */
	public LoaderEvent(String type, int progress, int total) {
		super(type);
		bytesLoaded = progress;
		totalBytes = total;
	}

	public LoaderEvent(String type, RsError error) {
		super(type);
		this.error = error;
	}

	public RsError getError() {
		return error;
	}

	public int getTotalBytes() {
		return totalBytes;
	}

	public int getBytesLoaded() {
		return bytesLoaded;
	}
}
