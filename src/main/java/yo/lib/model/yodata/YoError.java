/*
 * String codes stored in a data entity's error field.
 */
package yo.lib.model.yodata;

public class YoError {
	public static final String NOT_PROVIDED =  "notProvided";
	public static final String NOT_AVAILABLE =  "notAvailable";

}
