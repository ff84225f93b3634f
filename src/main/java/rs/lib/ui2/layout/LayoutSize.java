package rs.lib.ui2.layout;

/**
 * The size a layout pass comes to, padding included.
 */
public class LayoutSize {
	/**
	 * Both sides start at zero until a layout pass writes them.
	 */
	public float width = 0;
	public float height = 0;
}
