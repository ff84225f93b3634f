package rs.lib.ui3;

/**
 * Tap detection under the name that part of the code uses; it works as TapDetector.
 */
public class TapManager extends TapDetector {

	/**
	 * Marks TapManager handlers; it adds nothing to Handler2.
	 */
	public interface TapHandler extends Handler2 {
	}
}
