/*
 * Implemented by skins that show a pressed look when told to.
 */
package rs.lib.ui2;

public interface Pressable {
	public void setPressed (boolean value);
}
