/*
 * Provider for the mini widget, passing 1 like MiniWidgetConfigurationActivity.
 */
package yo.widget.small;

import yo.widget.BaseWidgetProvider;

public class MiniWidgetProvider extends BaseWidgetProvider {

    public MiniWidgetProvider() {
        super(1);
    }
}
