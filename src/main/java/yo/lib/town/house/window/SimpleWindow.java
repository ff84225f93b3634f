/*
 * A Window subclass that adds nothing to the base constructor.
 */
package yo.lib.town.house.window;

import yo.lib.town.house.Room;

public class SimpleWindow extends Window {
	
	public SimpleWindow(Room room, String name) {
		super(room, name);
	}
}
