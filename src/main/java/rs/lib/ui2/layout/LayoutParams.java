package rs.lib.ui2.layout;

/**
 * Layout of a ContentLayout: its children in a column.
 */
public class LayoutParams extends VerticalLayout {
}
