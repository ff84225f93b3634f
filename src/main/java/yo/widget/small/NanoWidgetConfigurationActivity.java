/*
 * Configuration screen built with value 2, the same value NanoWidgetProvider passes.
 */
package yo.widget.small;

import yo.widget.WidgetConfigurationActivity;

public class NanoWidgetConfigurationActivity extends WidgetConfigurationActivity {

    public NanoWidgetConfigurationActivity() {
        super(2);
    }
}
