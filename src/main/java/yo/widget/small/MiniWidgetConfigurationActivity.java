/*
 * Configuration screen built with value 1, the same value MiniWidgetProvider passes.
 */
package yo.widget.small;

import yo.widget.WidgetConfigurationActivity;

public class MiniWidgetConfigurationActivity extends WidgetConfigurationActivity {
    public MiniWidgetConfigurationActivity() {
        super(1);
    }
}
