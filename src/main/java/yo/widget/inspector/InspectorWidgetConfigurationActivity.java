/*
 * Configuration screen for the inspector widget, built with value 4 and marked as changed from the
 * start.
 */
package yo.widget.inspector;

import yo.widget.WidgetConfigurationActivity;

public class InspectorWidgetConfigurationActivity extends WidgetConfigurationActivity {
    public InspectorWidgetConfigurationActivity() {
        super(4);
        setConfigChanged(true);
    }
}
