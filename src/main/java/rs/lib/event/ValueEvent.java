/*
 * Event with one untyped payload value, set at construction and public to read or change.
 */
package rs.lib.event;

public class ValueEvent extends Event {

	public Object value;

	public ValueEvent(String type, Object value) {
		super(type);
		this.value = value;
	}

	
}
