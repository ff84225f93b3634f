package rs.lib.ui2.style;

/**
 * The panel layout style under the name that part of the code uses; it works as
 * rs.lib.ui2.layout.TextStyle.
 */
public class TextStyle extends rs.lib.ui2.layout.TextStyle {
}
