/*
 * Configuration screen for provider id 5, marked as changed from the moment it is constructed.
 */
package yo.widget.clock;

import yo.widget.WidgetConfigurationActivity;

public class ClockWidgetConfigurationActivity extends WidgetConfigurationActivity {

	public ClockWidgetConfigurationActivity() {
		super(5);
		setConfigChanged(true);
	}

}
