/*
 * Holds one mutable static shadow style, which stays null until some code assigns it.
 */
package yo.lib.ui;

import rs.lib.ui3.ShadowStyle;

public class YoMobileStyle {
	public static ShadowStyle shadow;
}
