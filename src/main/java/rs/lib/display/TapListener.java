package rs.lib.display;

/**
 * Tap detection under the name that part of the code uses; it works as rs.lib.ui3.TapListener.
 */
public class TapListener extends rs.lib.ui3.TapListener {
}
