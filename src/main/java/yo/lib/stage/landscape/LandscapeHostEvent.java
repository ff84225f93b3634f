package yo.lib.stage.landscape;

import rs.lib.event.Event;

/**
 * Event a landscape sends to its host; type is one of the constants below.
 */
public class LandscapeHostEvent extends Event {
	/**
	 * Landscape wants to open the alarm clock.
	 */
	public static final String OPEN_ALARM_CLOCK = "openAlarmClock";
	
	public LandscapeHostEvent(String type) {
		super(type);
	}
}
