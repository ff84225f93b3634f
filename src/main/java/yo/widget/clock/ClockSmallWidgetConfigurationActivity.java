/*
 * Configuration screen for provider id 6, the id the clock controller treats as the small clock,
 * marked as changed from the start.
 */
package yo.widget.clock;

import yo.widget.WidgetConfigurationActivity;

public class ClockSmallWidgetConfigurationActivity extends WidgetConfigurationActivity {

	public ClockSmallWidgetConfigurationActivity() {
		super(6);
		setConfigChanged(true);
	}

}
