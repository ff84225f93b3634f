/*
 * Sets view properties on RemoteViews by calling setter methods by name, hiding the method name
 * that each property needs. Image alpha uses a different setter depending on the API level.
 */
package yo.widget.remoteviews;

import android.os.Build;
import android.widget.RemoteViews;

public class RemoteViewsHelper {
	public static void setBackgroundColor(RemoteViews views, int id, int value) {
		setIntProperty(views, id, "setBackgroundColor", value);
	}

	public static void setDrawable(RemoteViews views, int id, int value) {
		// The value is a drawable resource id, applied as the view's background.
		setIntProperty(views, id, "setBackgroundResource", value);
	}

	public static void setImageAlpha(RemoteViews views, int id, int value) {
		// Below API 16 the older setAlpha setter is called; API 16 and later call setImageAlpha.
		if (Build.VERSION.SDK_INT < 16) {
			views.setInt(id, "setAlpha", value);
		} else {
			views.setInt(id, "setImageAlpha", value);
		}
	}

	public static void setColorFilter(RemoteViews views, int id, int value) {
		setIntProperty(views, id, "setColorFilter", value);
	}

	private static void setIntProperty(RemoteViews views, int id, String methodName, int value) {
		views.setInt(id, methodName, value);
	}
}
