package rs.lib.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import rs.lib.locale.RsLocale;

/**
 * Activity and window helpers.
 */
public class UiUtil {

	/**
	 * Lays the activity's root view out right to left when the locale reads that way.
	 */
	public static void initActivityLayout(Activity activity, View root) {
		// A null root is skipped without error.
		if (root == null) return;
		root.setLayoutDirection(RsLocale.rightToLeftLocale ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
	}

	/**
	 * Height of the system status bar in pixels, 0 where the system does not say.
	 */
	public static int getStatusBarHeight(Context context) {
		// Looked up by name among the platform's resources; getIdentifier returns 0 when the name
		// is not found.
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}
}
