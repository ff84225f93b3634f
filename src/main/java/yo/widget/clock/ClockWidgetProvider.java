/*
 * App widget provider for the clock, passing id 5 to the shared base provider.
 */
package yo.widget.clock;

import yo.widget.BaseWidgetProvider;

public class ClockWidgetProvider extends BaseWidgetProvider {

	public ClockWidgetProvider() {
		super(5);
	}
}
