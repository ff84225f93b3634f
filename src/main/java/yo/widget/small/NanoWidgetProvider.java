/*
 * Provider for the nano widget, passing 2 like NanoWidgetConfigurationActivity.
 */
package yo.widget.small;

import yo.widget.BaseWidgetProvider;

public class NanoWidgetProvider extends BaseWidgetProvider {
    public NanoWidgetProvider() {
        super(2);
    }
}
