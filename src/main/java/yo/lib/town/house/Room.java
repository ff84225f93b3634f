/*
 * A room in a house, owning a RoomLight and the children such as windows and doors. The
 * constructor registers the room with its house. attach, detach, light and play changes are then
 * passed to every child in the order they were added. Once dispose has run, the child list is gone
 * and no other call is valid.
 */
package yo.lib.town.house;

import java.util.ArrayList;

public class Room {
	
	public static final int TYPE_DEFAULT = 0;
	public static final int TYPE_LIVING = 1;
	public static final int TYPE_SHOP = 2;
	
	public String name;
	public int type = TYPE_DEFAULT;
	/**
	 * Both stay NaN until a caller sets them.
	 */
	public float wakeTime = Float.NaN;
	public float sleepTime = Float.NaN; 		

	public RoomLight light;
	
	private House myHouse;
	private boolean myIsDisposed;
	private boolean myIsPlay = false;
	private ArrayList<RoomChild> myChildren;
	
	public Room(House house, int type) {
		super();
		myHouse = house;
		this.type = type;
		light = new RoomLight(this);
		myChildren = new ArrayList<RoomChild>();
		// Registering here means building a Room is enough to add it to the house, and addRoom
		// gives it the house's play state.
		myHouse.addRoom(this);
	}

	public void dispose() {
		myIsDisposed = true;
		int n = myChildren.size();
		for (int i = 0; i < n; i++) {
			myChildren.get(i).dispose();
		}
		myChildren = null;
	}
	
	public void attach() {
		int n = myChildren.size();
		for (int i = 0; i < n; i++) {
			myChildren.get(i).attach();
		}
	}
	
	public void detach() {
		int n = myChildren.size();
		for (int i = 0; i < n; i++) {
			myChildren.get(i).detach();
		}
	}
	
    /**
     * The light is updated first, so children that read light.on, as Door does, see the current
     * state.
     */
    public void updateLight(float[] ct, float[] airCt) {
    	light.update();
		int n = myChildren.size();
		for (int i = 0; i < n; i++) {
			myChildren.get(i).updateLight(ct, airCt);
		}    	
    }

    public void setPlay(boolean isPlay) {
    	if (myIsPlay != isPlay) {
    		myIsPlay = isPlay;
    		int n = myChildren.size();
    		for (int i = 0; i < n; i++) {
    			myChildren.get(i).roomPlayChange(isPlay);
    		}  
    	}  
    }
    
    /**
     * The child takes on the room's play state before it joins the list.
     */
    public void addChild(RoomChild child) {
    	child.roomPlayChange(myIsPlay);
    	myChildren.add(child);
    }
    
	public House getHouse() {
		return myHouse;
	}
    
    public boolean isDisposed() {
    	return myIsDisposed;
    }
	
	public String toString() {
		return name == null? "[Room]" : name;
	}
}
