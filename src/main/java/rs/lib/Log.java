package rs.lib;

/**
 * The log of Log2 under its short name, with the switches that the options and the weather updater read.
 */
public class Log extends Log2 {
	public static boolean LOG = false;
	public static boolean DUMP = false;
	/**
	 * This is the same StringBuilder object as logBuffer, not a copy.
	 */
	public static StringBuilder buffer = logBuffer;
}
