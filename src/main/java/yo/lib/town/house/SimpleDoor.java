/*
 * A door type that adds only a constructor taking no name.
 */
package yo.lib.town.house;

public class SimpleDoor extends Door {


	public SimpleDoor(Room room, String name) {
		super(room, name);
	}

	public SimpleDoor(Room room) {
		this(room, null);
	}


}
