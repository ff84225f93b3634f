/*
 * Points SmallWidgetController at the mini layout and its view ids; the base class does all
 * drawing and event handling.
 */
package yo.widget.small;

import android.content.Context;

import yo.app.R;
import yo.widget.WidgetState;

public class MiniWidgetController extends SmallWidgetController {
    public MiniWidgetController(Context context, WidgetState state) {
        super(context, state);

        LayoutIds ids = new LayoutIds();
        ids.layoutRes = R.layout.mini_widget_layout;
        ids.backgroundId = R.id.widget_background;
        ids.locationNameId = R.id.location_name;
        ids.temperatureId = R.id.temperature;
        ids.weatherIconId = R.id.weather_icon;
        // Must run in the constructor, since createRemoteViews reads layoutIds without a null
        // check.
        setLayoutIds(ids);
    }
}
