package yo.host;

import rs.lib.event.Event;
import rs.lib.time.Moment;

/**
 * Carries the id of the location whose moment changed, and that moment.
 */
public class WidgetMomentChangeEvent extends Event {
    public String locationId;
    public Moment moment;

    public WidgetMomentChangeEvent(String locationId, Moment moment) {
        // The event type string is spelled "wigetMomentChange", and listeners must match it
        // exactly.
        super("wigetMomentChange");
        this.locationId = locationId;
        this.moment = moment;
    }
}
