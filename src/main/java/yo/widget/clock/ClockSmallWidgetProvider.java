/*
 * App widget provider for the small clock, passing id 6 to the shared base provider.
 */
package yo.widget.clock;

import yo.widget.BaseWidgetProvider;

public class ClockSmallWidgetProvider extends BaseWidgetProvider {

	public ClockSmallWidgetProvider() {
		super(6);
	}
}
