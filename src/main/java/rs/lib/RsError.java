package rs.lib;

/**
 * An error that a task or a loader finishes with: an id that the code tests (such as "noConnection"), and a message.
 */
public class RsError extends Exception {
	private String myId;
	private String myMessage;

	public RsError(String id, String message) {
		super(message);
		myId = id;
		myMessage = message;
	}

	public RsError(Throwable cause) {
		// A null cause gives a null message. The id is "error" in both cases.
		this("error", cause == null ? null : cause.getMessage(), cause);
	}

	public RsError(Throwable cause, String message) {
		this("error", message, cause);
	}

	public RsError(String id, String message, Throwable cause) {
		super(message, cause);
		myId = id;
		myMessage = message;
	}

	/**
	 * Copies the id, the message and the cause; the stack trace belongs to the new instance.
	 */
	public RsError(RsError error) {
		this(error.myId, error.myMessage, error.getCause());
	}

	/**
	 * Changes what getMessage() and toString() report; the cause is kept.
	 */
	public void set(String id, String message) {
		myId = id;
		myMessage = message;
	}

	/**
	 * getCode() and getId() return the same id.
	 */
	public String getCode() {
		return myId;
	}

	public String getId() {
		return myId;
	}

	@Override
	public String getMessage() {
		return myMessage;
	}

	@Override
	public String toString() {
		return "RsError id=" + myId + ", message=" + myMessage;
	}
}
