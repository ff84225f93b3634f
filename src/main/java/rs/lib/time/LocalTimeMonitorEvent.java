/*
 * An event carrying a state name and the local hour, as a float, from which that state applies.
 */
package rs.lib.time;

import rs.lib.event.Event;

public class LocalTimeMonitorEvent extends Event {
    public float realHour = 0;
    public String state;

    public LocalTimeMonitorEvent(float realHour, String state) {
        super("LocalTimeMonitorEvent");
        this.realHour = realHour;
        this.state = state;
    }

    public String toString() {
        return "realHour: "+realHour + ", state="+state;
    }
}
