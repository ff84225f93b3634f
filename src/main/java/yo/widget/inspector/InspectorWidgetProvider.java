/*
 * Provider for the inspector widget, passing the same 4 as its configuration activity.
 */
package yo.widget.inspector;

import yo.widget.BaseWidgetProvider;

public class InspectorWidgetProvider extends  BaseWidgetProvider {
    public InspectorWidgetProvider() {
        super(4);
    }
}
