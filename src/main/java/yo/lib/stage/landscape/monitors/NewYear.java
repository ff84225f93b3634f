package yo.lib.stage.landscape.monitors;

import java.util.Date;

public class NewYear {
	/**
	 * Months in java.util.Date are zero-based, so 11 is December and 0 is January.
	 */
	public static final Date CHRISTMAS_START = new Date(2009,11,12);
	public static final Date CHRISTMAS_END = new Date(2009,11,26);
	public static final Date NY_START = new Date(2009,11,29);
	public static final Date NY_END = new Date(2010,0,10);
	/**
	 * If current day is prior to average summer start, the snowman is shown in winter
	 * even before Christmas start.
	 */
	public static Date AVERAGE_SUMMER_START = new Date(2009,6,1); 
}
