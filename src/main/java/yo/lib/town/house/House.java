/*
 * A house that owns its rooms and passes attach, detach, play state, light and the clock hour on
 * to each room in list order. attach binds the house's display clip and its "snow" child, which
 * doors and lights later read through getMc. Rooms join through addRoom, which the Room
 * constructor calls, usually by way of the RoomFactory built here. dispose ends the house's life:
 * the room list is dropped.
 */
package yo.lib.town.house;

import java.util.ArrayList;

import rs.lib.Log2;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.time.Ticker;

import yo.lib.stage.landscape.Landscape;

public class House {

    public String name;
    public float distance;
    public float actorScale = 1.0f;
    private boolean myIsAttached = false;
    private boolean myIsPlay = false;
    
    /**
     * Set by updateLight and readable through getLuminance.
     */
    private float myLuminance = 1;
    private Landscape myLandscape;
    protected RoomFactory myRoomFactory;
    private ArrayList<Room> myRooms;
    private DisplayObjectContainer myMc;
	private DisplayObject mySnowMc;
    
	public House(Landscape landscape) {
		super();
        myLandscape = landscape;
        myRoomFactory = new RoomFactory(this);
		myRooms = new ArrayList<Room>();
	}
	
	public void dispose() {
		disposeRooms();
	}
	
    public void attach(DisplayObjectContainer mc) {
    	myIsAttached = true;
    	myMc = mc;
    	mySnowMc = mc.getChildByName("snow");
    	int n = myRooms.size();
    	for (int i = 0; i < n; i++) {
    		myRooms.get(i).attach();
    	}
    }

    public void detach() {
		myIsAttached = false;
		int n = myRooms.size();
		for (int i = 0; i < n; i++) {
			myRooms.get(i).detach();
		}
    }
	
	/**
	 * A new room takes on the current play state, so it matches the rooms added earlier.
	 */
	public void addRoom(Room room) {
		room.setPlay(myIsPlay);
		myRooms.add(room);
	}
	
	private void disposeRooms() {
		int n = myRooms.size();
		for (int i = 0; i < n; i++) {
			myRooms.get(i).dispose();
		}
		// After this, any method that walks the rooms would fail, so dispose must be the last
		// call.
		myRooms = null;
	}
	
    /**
     * Needs the clip given to attach. The house "body" takes the transform, then each room passes
     * both transforms on to its children.
     */
    public void updateLight(float[] ct, float[] airCt, float lum) {
    	if (myMc == null) {
    		Log2.error("myMc is nulls");
    	}
    	DisplayObject body = myMc.getChildByName("body");
    	body.setColorTransform(ct);

    	myLuminance = lum;
    	
		int n = myRooms.size();
		for (int i = 0; i < n; i++) {
			myRooms.get(i).updateLight(ct, airCt);
		}    	
    }

    /**
     * Passes the state on only when it changes, so repeated calls do no work.
     */
    public void setPlay(boolean isPlay) {
    	if (myIsPlay != isPlay) {
    		myIsPlay = isPlay;
    		int n = myRooms.size();
    		for (int i = 0; i < n; i++) {
    			myRooms.get(i).setPlay(isPlay);
    		}  
    	}  
    }
    
    /**
     * Gives each room light the hour and recomputes it at once, without waiting for a light
     * update.
     */
    public void setRealHour(float hour) {
    	int n = myRooms.size();
		for (int i = 0; i < n; i++) {
			Room r = myRooms.get(i);
			RoomLight l = r.light;
			l.time = hour;
			l.update();
		}
    }
    
    public ArrayList<Room> getRooms() {
    	return myRooms;
    }
    
    public RoomFactory getRoomFactory() {
    	return myRoomFactory;
    }
    
    public DisplayObjectContainer getMc() {
    	return myMc;
    }
    
    public DisplayObject getSnowMc() {
    	return mySnowMc;
    }
    
    public Landscape getLandscape() {
    	return myLandscape;
    }
    
    /**
     * The ticker belongs to the landscape's stage model, so every house on one landscape shares
     * it.
     */
    public Ticker getTicker() {
        return myLandscape.getStageModel().ticker;
    }
    
	public float getLuminance() {
		return myLuminance;
	}

	public boolean isAttached() {
		return myIsAttached; 
	}
    
}
