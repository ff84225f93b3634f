/*
 * Converts a popup elevation given in dp into pixels before setting it.
 */
package rs.lib.ui;

import android.widget.PopupWindow;

/**
 * PopupWindow helpers.
 */
public class PopupWindowUtil {

	/**
	 * Sets the shadow elevation in dp.
	 */
	public static void setElevation(PopupWindow popup, float dp) {
		// With no content view set, the system display density is used instead.
		float density = popup.getContentView() != null
				? popup.getContentView().getResources().getDisplayMetrics().density
				: android.content.res.Resources.getSystem().getDisplayMetrics().density;
		// For example, 4 dp at density 2.5 gives 10 px.
		popup.setElevation(dp * density);
	}
}
