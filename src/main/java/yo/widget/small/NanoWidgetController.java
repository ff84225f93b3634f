/*
 * Small widget controller whose layout depends on its height. It rebuilds its layout ids on
 * construction, on every requested size change and on restore, so each redraw from
 * SmallWidgetController uses the layout that fits the current height.
 */
package yo.widget.small;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import yo.app.R;
import yo.widget.WidgetSize;
import yo.widget.WidgetState;

public class NanoWidgetController extends SmallWidgetController {
    public NanoWidgetController(Context context, WidgetState state) {
        super(context, state);
        // Sets the ids here so that layoutIds is never null when the base draws.
        updateRemoteViews();
    }

    // picks the taller layout once the widget is at least 58 high
    private void updateRemoteViews() {
        LayoutIds ids = new LayoutIds();

        int layoutId = R.layout.nano_widget_layout;
        if (Build.VERSION.SDK_INT >= 16) {
            int expectedHeight;
            WidgetSize size = getRequestedSize();
            Bundle options = getWidgetOptions();
            int optionsHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
            // A requested size takes priority over the widget options; for example, a requested
            // minHeight of 40 with an option height of 80 gives 40 and the base layout.
            if (size != null) {
                expectedHeight = size.minHeight;
            }
            else {
                expectedHeight = optionsHeight;
            }
            if (expectedHeight >= 58) {
                layoutId = R.layout.nano_widget_layout_58;
            }
        }

        ids.layoutRes = layoutId;
        ids.backgroundId = R.id.widget_background;
        ids.locationNameId = R.id.location_name;
        ids.temperatureId = R.id.temperature;
        ids.weatherIconId = R.id.weather_icon;
        setLayoutIds(ids);
    }

    @Override
    public void setRequestedSize(WidgetSize size) {
        super.setRequestedSize(size);
        // Runs after super so that getRequestedSize already returns the new size.
        updateRemoteViews();
    }

    @Override
    public void onRestore(Bundle bundle) {
        // Runs before super.onRestore, because the base restore requests a redraw, which must see
        // the updated layout ids.
        updateRemoteViews();
        super.onRestore(bundle);
    }
}
