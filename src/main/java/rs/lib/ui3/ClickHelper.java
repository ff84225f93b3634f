package rs.lib.ui3;

/**
 * Tap detection under the name that part of the code uses; it works as TapDetector.
 */
public class ClickHelper extends TapDetector {

	/**
	 * Marks ClickHelper handlers; it adds nothing to Handler2.
	 */
	public interface ClickListener extends Handler2 {
	}
}
