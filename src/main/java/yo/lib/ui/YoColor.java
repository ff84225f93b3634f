/*
 * Holds shared colors as 0xRRGGBB integer constants plus one alpha value, with no state or
 * behaviour.
 */
package yo.lib.ui;

public class YoColor {
	/**
	 * The constants carry no alpha byte; the indicators in this package set color and alpha on
	 * their display objects separately.
	 */
	public static final int LIVE = 0x2FA900;
	public static final int PWS_DATA_COLOR = 0x2643;
	public static final int FOCUS_DAY = 0x2B6794;
	public static final int FOCUS_NIGHT = 0x1B3853;

	public static final int LIGHT_GRAY = 0xCCCCCC;
	public static final int BRAND_COLOR = 0x117EB1;
	
	public static final int GREEN_DARK_HIGHLIGHT = 0x355219;
	public static final int GREEN_HIGHLIGHT = 0x67A130;
	
	public static final int HOLIDAY_RED = 0xAF1900;
	public static final int HOLIDAY_RED_BACKGROUND =  0xCF71A6;
	public static final int SALE_HIGHLIGHT = 0x82C448;
	public static final int LIVE_BACKGROUND = 0x82CB66;
	public static final int LIVE_LIGHT = 0x42F000;

	/**
	 * An alpha between 0 and 1, not a color, although it sits among the color constants.
	 */
	public static final float DENSE_HUD_ALPHA = 0.9f;
	public static final int ORANGE = 0xe7a80e;
	public static final int CALENDAR_WEATHER = 0xd1d5e7;
	public static final int OUTDATED_WEATHER_COLOR = 0x813d01;
	
	public static final int ERROR_COLOR = 0xe21d1d;
	public static final int ERROR_COLOR_NOT_PROVIDED = 0x5a5a5a;
	
}
