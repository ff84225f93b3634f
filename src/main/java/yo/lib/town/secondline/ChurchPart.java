/*
 * Builds the church on the second line. The constructor adds a garland decoration at distance 310.
 * doAddRooms adds two attic rooms and a living room, which holds window w3 and a door; the door's
 * sounds, entry point, swing angle and pivot side are all set here.
 */
package yo.lib.town.secondline;

import rs.lib.render.Point2;

import yo.lib.stage.landscape.parts.garland.GarlandPart;
import yo.lib.town.house.Room;
import yo.lib.town.house.RoomFactory;
import yo.lib.town.house.SimpleDoor;
import yo.lib.town.house.SimpleHousePart;
import yo.lib.town.house.SlidingDoor;
import yo.lib.town.house.window.SimpleWindow;

public class ChurchPart extends SimpleHousePart {
	/**
	 * Assigned only in doAddRooms, so it stays null until rooms are added; TownStreetLife reads it
	 * to place the church doorway.
	 */
	public SimpleDoor door;
	
	public ChurchPart (String id, float radius) {
		super(id, radius);
		GarlandPart garlandPart = new GarlandPart("garland");
		garlandPart.setDistance(310);
		garlandPart.setGlowAlpha(0.6f);
		garlandPart.setStyle(2);
		add(garlandPart);	
	}
	
	@Override
	protected void doAddRooms() {
		RoomFactory f = myHouse.getRoomFactory();
		f.atticClassic("w1");// roof
		f.atticClassic("w2");// roof2
		Room livingRoom1 = new Room(myHouse, Room.TYPE_LIVING);
		livingRoom1.addChild(new SimpleWindow(livingRoom1, "w3"));
		
		door = new SimpleDoor(livingRoom1);
		door.openSoundName = "door_open-02";
		door.closeSoundName = "door_close-01";
		door.enterScreenPoint = new Point2(169 * getVectorScale(), 1045 * getVectorScale());
		door.enterRadius = 8;
		door.getController().setMaxAngle(120f);
		door.getController().setPivotAxis(SlidingDoor.RIGHT);
		
		livingRoom1.addChild(door);
	}
	

}
