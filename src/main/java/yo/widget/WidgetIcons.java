/*
 * Styles a weather icon in a RemoteViews image according to a style string. Each style sets a
 * colour filter and an alpha, and some styles swap the icon resource for a variant first. The
 * resource is set last, so any substitution takes effect.
 */
package yo.widget;

import android.graphics.Color;
import android.widget.RemoteViews;

import yo.app.R;
import yo.widget.remoteviews.RemoteViewsHelper;

public class WidgetIcons {

	public static int getDefaultIcon(String iconSetId) {
		return R.drawable.weather_icons_color_large_00;
	}

    public static void applyIconStyle(RemoteViews views, int viewId, String style, int icon) {
        if ("shape".equals(style)) {
            RemoteViewsHelper.setColorFilter(views, viewId, Color.WHITE);
            // In the shape style, this one colour icon is replaced by its plain counterpart before
            // the white tint is applied.
            if (icon == R.drawable.weather_icons_color_large_15) {
                icon = R.drawable.weather_icons_large_15;
            }
            RemoteViewsHelper.setImageAlpha(views, viewId, 204); // 80%
        } else if ("colorBright".equals(style)) {
            RemoteViewsHelper.setColorFilter(views, viewId, 0xffffff);
            // Six consecutive ids map one to one by offset, so an icon 2131231386 becomes
            // 2131231369.
            if (icon >= 2131231384 && icon <= 2131231389) {
                icon = 2131231367 + (icon - 2131231384);
            }
            // Four consecutive ids all collapse onto one bright icon.
            if (icon >= 2131231392 && icon <= 2131231395) {
                icon = R.drawable.weather_icons_color_bright_large_20;
            }
            if (icon == R.drawable.weather_icons_color_large_21) {
                icon = R.drawable.weather_icons_color_bright_large_21;
            }
            RemoteViewsHelper.setImageAlpha(views, viewId, 255);
        } else {
            // A null or unknown style lands here, with full opacity and the icon unchanged.
            RemoteViewsHelper.setColorFilter(views, viewId, 0x00ffffff);
            RemoteViewsHelper.setImageAlpha(views, viewId, 255);
        }
        views.setImageViewResource(viewId, icon);
    }
}
