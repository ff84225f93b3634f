/*
 * Provides string key names for scheme lookups plus one accent color value in 0xRRGGBB form.
 */
package yo.lib.ui;

public class YoUiScheme {
	public static final String MINOR_COLOR = "minorColor";
	public static final String HIGHLIGHT_BACKGROUND_COLOR = "highlightColor";

	public static final String DARK_BACKGROUND_COLOR = "darkBackgroundColor";
	public static final int ACCENT_COLOR_VALUE = 0xFC5052;
}
