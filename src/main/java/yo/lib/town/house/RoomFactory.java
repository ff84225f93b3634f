/*
 * Builds preset rooms for one house. The Room constructor registers each room with the house, so
 * the factory only sets the name, the light's visiting style and any window children.
 */
package yo.lib.town.house;

import yo.lib.town.house.window.ClassicWindowBox;
import yo.lib.town.house.window.SimpleWindow;
import yo.lib.town.house.window.Window;

public class RoomFactory {
	
	public static final float VISITED_CHANCE_1 = 0.6f;
	/**
	 * Passed with the chance to setVisitedStyle; 1500000 ms is 25 minutes.
	 */
	public static final long  VISITED_DELAY_MS_1 = 1500000;

	private House myHouse;
	
	public RoomFactory(House house) {
		super();
		myHouse = house;
	}

	public Window addSimpleWindow(Room room, String name) {
		SimpleWindow w = new SimpleWindow(room,name);
    	room.addChild(w);
    	return w;
	}
    
    /**
     * Builds a living room with no window and no name.
     */
    public Room livingClassic() {
    	return livingClassic(null);
    }
    
	public Room livingClassic(String windowName) {
    	Room room;
    	room = new Room(myHouse,Room.TYPE_LIVING);
    	room.name = windowName;
    	room.light.setVisitedStyle(VISITED_CHANCE_1, VISITED_DELAY_MS_1);
    	
		// Without a window name, the room has no children.
		if (windowName != null) windowClassic(room,windowName);
    	
    	return room;
    }
    
    public SimpleWindow windowClassic(Room room, String windowName) {
    	SimpleWindow w = new SimpleWindow(room,windowName);
    	room.addChild(w);
    		
		new ClassicWindowBox(w);
		
    	return w;
    }

    
    /**
     * Builds the same room as livingEmpty.
     */
    public Room atticClassic(String windowName) {
    	Room r = livingEmpty(windowName);
    	return r;
    }
    
    public Room livingEmpty(String windowName) {
    	Room room;
    	room = new Room(myHouse,Room.TYPE_LIVING);
		room.name = windowName;
    	
    	room.light.setVisitedStyle(VISITED_CHANCE_1, VISITED_DELAY_MS_1);
    	
		if (windowName != null) room.addChild(new SimpleWindow(room,windowName));
		return room;
    }
    
    
    /**
     * No visiting style is set here, and a window is always added, even when the name is null.
     */
    public Room oneWindow(String windowName, int type) {
    	Room r = new Room(myHouse,type);
    	r.name = windowName;
    	r.addChild(new SimpleWindow(r,windowName));
    	return r;
    }
    
}
