package rs.lib.ui2.layout;

/**
 * The size a layout is asked to fill; NaN leaves that side free, so the layout measures it.
 */
public class LayoutConstraints {
	/**
	 * Both sides start free, so a new object measures everything.
	 */
	public float width = Float.NaN;
	public float height = Float.NaN;
}
