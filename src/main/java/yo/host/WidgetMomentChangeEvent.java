package yo.host;

import rs.lib.event.Event;
import rs.lib.time.Moment;

/**
 * Carries the widget id and the moment it now shows.
 */
public class WidgetMomentChangeEvent extends Event {
    public String widgetId;
    public Moment moment;

    public WidgetMomentChangeEvent(String widgetId, Moment moment) {
        // The event type string is spelled "wigetMomentChange", and listeners must match it
        // exactly.
        super("wigetMomentChange");
        this.widgetId = widgetId;
        this.moment = moment;
    }
}
